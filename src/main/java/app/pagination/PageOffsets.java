package app.pagination;

import android.text.Layout;
import android.text.StaticLayout;

import java.util.LinkedList;

abstract public class PageOffsets {

    /**
     * This method walks the layout object to find page offsets.
     *
     * @return returns a list of page offsets. The last entry is the
     * end offset of the last line.
     **/
    public static int[] computePageOffsets(
            int pageHeight,
            final StaticLayout layout) {
        // Offsets stay strictly increasing, and a repeated offset ends the walk.
        LinkedList<Integer> pageTable = new LinkedList<>();
        // first page always starts at 0
        pageTable.add(0);
        int pageStartOffset = 0;
        do {
            // walk down the lines using current page height
            // to find the first line of the next page
            // and add its start offset to the pageTable.
            int layoutLine = layout.getLineForOffset(pageStartOffset);// the line we start at
            if (layoutLine == layout.getLineCount() - 1) {
                // we are at the last line, so we are done
                pageStartOffset = layout.getLineEnd(layoutLine);
            } else {
                // find where the bottom of the page is
                int nextPageTop = layout.getLineTop(layoutLine) + pageHeight;
                // find line past that (simple + 1 will not work if lines are too long)
                int nextPageLine = layout.getLineForVertical(nextPageTop);
                int nextPageLineOffset;
                // A line taller than the page maps back to itself, so stepping one line ensures
                // progress.
                if (nextPageLine == layoutLine) {
                    // force next line to be at least next line
                    nextPageLineOffset = nextPageLine + 1;
                } else {
                    nextPageLineOffset = nextPageLine;
                }
                // found the next page offset
                pageStartOffset = layout.getLineStart(nextPageLineOffset);
            }
            // The end of the last line is added once. The next pass yields it again and stops.
            // Empty text returns just [0].
            if (pageStartOffset == pageTable.getLast()) {
                // done build the offset list of pages
                int[] pageArray = new int[pageTable.size()];
                for (int i = 0; i < pageTable.size(); i++) {
                    pageArray[i] = pageTable.get(i);
                }
                return pageArray;
            }
            pageTable.add(pageStartOffset);
        } while (true);
    }
}
