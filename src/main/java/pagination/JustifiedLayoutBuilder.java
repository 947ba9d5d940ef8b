package pagination;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ReplacementSpan;

/**
 * Lays a page out justified: the spaces of every full line are widened so the line fills the inner
 * width. The last line of a paragraph stays ragged, and so does the page's last line on the book's
 * last page. The inner width is narrower than the view, so the widened lines never rewrap there.
 */
public abstract class JustifiedLayoutBuilder {

    public static PageLayout build(CharSequence text, int width, int innerWidth, TextPaint paint, boolean notLastPage) {
        SpannableStringBuilder shown = new SpannableStringBuilder(text);
        // Lines are found at the inner width and laid out again at the full width (below). Widened
        // lines fill only the inner width, so they keep the same breaks.
        StaticLayout layout = SimpleLayoutBuilder.lay(shown, innerWidth, paint);
        float space = paint.measureText(" ");
        for (int line = 0; line < layout.getLineCount(); line++) {
            int start = layout.getLineStart(line);
            int end = layout.getLineEnd(line);
            boolean last = line == layout.getLineCount() - 1;
            // && binds before ||, so the test skips a line that ends a paragraph, or the last line
            // when this is the book's last page.
            if (end > start && shown.charAt(end - 1) == '\n' || last && !notLastPage) {
                continue;
            }
            int visibleEnd = end;
            // Trailing spaces and the line break are neither measured nor widened.
            while (visibleEnd > start && SimpleLayoutBuilder.isBreak(shown.charAt(visibleEnd - 1))) {
                visibleEnd--;
            }
            int spaces = 0;
            for (int i = start; i < visibleEnd; i++) {
                if (shown.charAt(i) == ' ') spaces++;
            }
            float free = innerWidth - Layout.getDesiredWidth(shown, start, visibleEnd, paint);
            if (spaces == 0 || free <= 0) {
                continue;
            }
            // With a 5 px space, 20 px free and 3 spaces, each space becomes (int) 11.67 = 11 px.
            // Truncating leaves the line less than one pixel per space short.
            int widened = (int) (space + free / spaces);
            for (int i = start; i < visibleEnd; i++) {
                if (shown.charAt(i) == ' ') {
                    shown.setSpan(new SpaceSpan(widened), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return new PageLayout(shown, SimpleLayoutBuilder.wordRanges(SimpleLayoutBuilder.lay(shown, width, paint)));
    }

    /** A space drawn as empty room of the given width. */
    public static final class SpaceSpan extends ReplacementSpan {
        public final int width;

        public SpaceSpan(int width) {
            this.width = width;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // Filling fm with the paint's own metrics keeps a line of widened spaces at the font's
            // line height.
            if (fm != null) {
                paint.getFontMetricsInt(fm);
            }
            return width;
        }

        /**
         * Draws nothing: the span is only empty room.
         */
        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        }
    }
}
