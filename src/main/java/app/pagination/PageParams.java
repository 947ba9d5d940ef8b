package app.pagination;

import android.text.TextPaint;

/**
 * What a page is measured with: the text paint, the text width and page height in pixels, and the
 * line spacing multiplier.
 */
public final class PageParams {
    public final TextPaint paint;
    /**
     * width limits each line; pageHeight limits how many lines fit on one page.
     */
    public final int width;
    public final int pageHeight;
    /**
     * For example, 1.5 makes each line one and a half times its normal height.
     */
    public final float lineSpacing;

    public PageParams(TextPaint paint, int width, int pageHeight, float lineSpacing) {
        this.paint = paint;
        this.width = width;
        this.pageHeight = pageHeight;
        this.lineSpacing = lineSpacing;
    }
}
