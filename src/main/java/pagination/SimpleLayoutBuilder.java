/*
 * Builds a page's layout with no justification: the shown text is a copy of the page text, laid
 * out at the full width, with the word-end positions of each line recorded. The package's
 * justified builder reuses lay, wordRanges and isBreak, so both builders find line and word ends
 * the same way.
 */
package pagination;

import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * Lays a page out as it is, ragged: the shown text is the page text itself.
 */
public abstract class SimpleLayoutBuilder {

    /**
     * The signature matches JustifiedLayoutBuilder.build so either builder can be chosen;
     * innerWidth and notLastPage are not used here.
     */
    public static PageLayout build(CharSequence text, int width, int innerWidth, TextPaint paint, boolean notLastPage) {
        SpannableStringBuilder shown = new SpannableStringBuilder(text);
        return new PageLayout(shown, wordRanges(lay(shown, width, paint)));
    }

    /**
     * A zero or negative width is raised to 1, and no extra top or bottom padding is added to the
     * lines.
     */
    static StaticLayout lay(CharSequence text, int width, TextPaint paint) {
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, width))
                .setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false).build();
    }

    /** For each line, the line-relative indices of its spaces and line breaks. */
    static int[][] wordRanges(StaticLayout layout) {
        CharSequence text = layout.getText();
        int[][] ranges = new int[layout.getLineCount()][];
        for (int line = 0; line < ranges.length; line++) {
            int start = layout.getLineStart(line);
            int end = layout.getLineEnd(line);
            // The first pass counts and the second fills, so each line's array is exactly sized;
            // for a line "ab cd\n" starting at 0 the result is {2, 5}.
            int count = 0;
            for (int i = start; i < end; i++) {
                if (isBreak(text.charAt(i))) count++;
            }
            ranges[line] = new int[count];
            count = 0;
            for (int i = start; i < end; i++) {
                if (isBreak(text.charAt(i))) ranges[line][count++] = i - start;
            }
        }
        return ranges;
    }

    /**
     * Only a space or a newline ends a word; tabs and other whitespace do not.
     */
    static boolean isBreak(char c) {
        return c == ' ' || c == '\n';
    }
}
