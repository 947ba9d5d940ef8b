package pagination;

import android.text.SpannableStringBuilder;

/**
 * A page's text as it is shown, and the word ends of each of its lines. Justifying widens spaces
 * in place, so an index in the shown text is the same index in the page's raw text.
 */
public final class PageLayout {
    public final SpannableStringBuilder text;
    /** Per line, the line-relative indices of the spaces and line breaks that end its words. */
    public final int[][] wordRanges;

    public PageLayout(SpannableStringBuilder text, int[][] wordRanges) {
        this.text = text;
        this.wordRanges = wordRanges;
    }

    /** Index in the shown text of an index in the raw text. */
    public int justifiedOffset(int raw) {
        // Justifying only adds spans and never characters, so both mappings are the identity.
        return raw;
    }

    /** Index in the raw text of an index in the shown text. */
    public int rawOffset(int shown) {
        return shown;
    }
}
