/*
 * Splits a styled chapter into pages. The text is laid out in a StaticLayout using the paint,
 * width and line spacing from params, and PageOffsets.computePageOffsets turns that layout into
 * page start offsets. Without a usable starting offset, the whole chapter is paged at once.
 * Otherwise the text is cut at the next space or newline from that offset, and head and tail are
 * paged apart so that a page begins at the cut. Their tables are then joined into one PagedChapter
 * over the full text.
 */
package app.pagination;

import android.graphics.Canvas;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.style.StyleSpan;
import android.util.Log;

import java.util.Arrays;

abstract public class Paginator {
    public static PagedChapter paginate(
            Spanned text,
            int chapterIndex,
            int chapterOffset,
            int startingPageOffset,
            PageParams params
    ) {
        if (text == null) {
            return null;
        }

        // Offset 0, or one at or past the end, gives no cut, so the chapter is paged whole.
        if (startingPageOffset >= text.length() || startingPageOffset == 0) {
            // Paginate whole chapter
            StaticLayout layout;
            try {
                layout = new StaticLayout(
                        text,
                        params.paint,
                        params.width,
                        Layout.Alignment.ALIGN_NORMAL,
                        params.lineSpacing,
                        0,
                        false);
            } catch (IndexOutOfBoundsException e) {
                // retry without style spans
                SpannableStringBuilder span = new SpannableStringBuilder(text);
                // Only StyleSpans go; other spans stay, and a second failure is not caught.
                for (StyleSpan s : text.getSpans(0, text.length(), StyleSpan.class)) {
                    span.removeSpan(s);
                }
                text = span;
                layout = new StaticLayout(
                        text,
                        params.paint,
                        params.width,
                        Layout.Alignment.ALIGN_NORMAL,
                        params.lineSpacing,
                        0,
                        false);
            }
            layout.draw(new Canvas());
            int[] pagesOffset = PageOffsets.computePageOffsets(params.pageHeight, layout);

            // Empty text yields [0], as its only line ends where it starts; the fallback turns
            // that into [0, length].
            if (pagesOffset.length < 2) {
                // always return at least a start and an end offset
                pagesOffset = new int[]{0, text.length()};
            }

            return new PagedChapter(
                    chapterIndex,
                    pagesOffset,
                    text,
                    chapterOffset);
        } else {
            // Scan forward from the character before the offset to a space or newline, counting
            // steps in o. In "ab cd ef" with offset 4, 'c' and 'd' are passed and the space at
            // index 5 stops it with o = 2.
            char c = text.charAt(startingPageOffset - 1);
            int o = 0;
            while (c != ' ' && c != '\n') {
                o++;
                if (startingPageOffset - 1 + o == text.length()) {
                    // no word break after the offset: the chapter's last page holds it
                    return Paginator.paginate(text, chapterIndex, chapterOffset, 0, params);
                }
                c = text.charAt(startingPageOffset - 1 + o);
            }

            startingPageOffset += o;

            // The offset now sits just past the break and this is the break itself: 6 and 5 in the
            // example.
            int pageStartOffset = startingPageOffset - 1;

            Log.i("c", "paginate: after chapterNumber is '" + chapterIndex + "'");
            Log.i("c", "paginate: after char is '" + c + "'");
            Log.i("c", "paginate: after pageStartOffset is '" + pageStartOffset + "'");

            // The head, before the page asked for, and the tail, from it, are paged apart so that a
            // page starts there.
            SpannableStringBuilder headText = new SpannableStringBuilder(text.subSequence(0, startingPageOffset - 2)).append('\n');
            // headText holds startingPageOffset - 2 characters plus a newline, so its length
            // equals pageStartOffset and tail offsets shifted by it fall on the full text; the
            // cast needs this Spanned's subSequence to return a Spanned.
            Spanned tailText = (Spanned) text.subSequence(pageStartOffset, text.length());

            StaticLayout headLayout;
            StaticLayout tailLayout;
            try {
                headLayout = new StaticLayout(
                        headText,
                        params.paint,
                        params.width,
                        Layout.Alignment.ALIGN_NORMAL,
                        params.lineSpacing,
                        0,
                        false);
                tailLayout = new StaticLayout(
                        tailText,
                        params.paint,
                        params.width,
                        Layout.Alignment.ALIGN_NORMAL,
                        params.lineSpacing,
                        0,
                        false);
            } catch (IndexOutOfBoundsException e) {
                Log.e("c", "paginate: error while creating layouts", e);
                SpannableStringBuilder span = new SpannableStringBuilder(text);
                StyleSpan[] styleSpans = text.getSpans(0, text.length(), StyleSpan.class);
                // With no StyleSpans the copy would equal the input and a retry could fail again,
                // so null is returned.
                if (styleSpans != null && styleSpans.length != 0) {
                    for (StyleSpan s : styleSpans) {
                        span.removeSpan(s);
                    }
                    // The advanced offset already follows a break, so the recursive call keeps it
                    // unchanged.
                    return Paginator.paginate(span, chapterIndex, chapterOffset, startingPageOffset, params);
                }
                Log.e("c", "paginate: error while creating trying work around", e);
                return null;
            }
            headLayout.draw(new Canvas());
            tailLayout.draw(new Canvas());
            int[] headPages = PageOffsets.computePageOffsets(params.pageHeight, headLayout);

            Log.i("c", "paginate: headPages = " + Arrays.toString(headPages));

            int[] tailPages = PageOffsets.computePageOffsets(params.pageHeight, tailLayout);
            // Index 0 is skipped because the tail's own start is dropped in the merge.
            for (int i = 1; i < tailPages.length; i++) {
                tailPages[i] = tailPages[i] + headText.length();
            }

            Log.i("c", "paginate: tailPages = " + Arrays.toString(tailPages));

            // The head's last entry is its end, which is also the tail's start, so it opens the
            // first tail page. Example: head [0, 150, 300] and tail [0, 140, 260] shifted by 300
            // join as [0, 150, 300, 440, 560].
            int[] pagesOffset = new int[headPages.length + tailPages.length - 1];

            System.arraycopy(headPages, 0, pagesOffset, 0, headPages.length);
            System.arraycopy(tailPages, 1, pagesOffset, headPages.length, tailPages.length - 1);

            if (pagesOffset.length < 2) {
                // always return at least a start and an end offset
                pagesOffset = new int[]{0, text.length()};
            }

            Log.i("c", "paginate: pagesOffset = " + Arrays.toString(pagesOffset));

            return new PagedChapter(
                    chapterIndex,
                    pagesOffset,
                    text,
                    chapterOffset);
        }
    }
}
