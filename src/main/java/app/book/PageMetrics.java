package app.book;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.Serializable;

/**
 * Fixed dp sizes converted once to pixels for the given display, so callers use pixel values
 * directly.
 */
public final class PageMetrics implements Serializable {
    public static PageMetrics instance;
    public final int buttonHeight;
    public final int buttonWidth;
    public final int dialogHeight;
    public final int dialogWidth;
    public final int iconSize;
    public final int labelSize;
    public final int marginLarge;
    public final int marginMedium;
    public final DisplayMetrics metrics;
    public final int panelWidth;
    public final int rowHeight;
    public final int smallGap;
    public final int strokeWidth;
    public final int textSize;
    public final int tinyGap;
    public final int maxWidth;
    public final int toolbarHeight;

    public PageMetrics(DisplayMetrics metrics) {
        this.metrics = metrics;
        this.marginLarge = toPixels(25);
        this.marginMedium = toPixels(25);
        this.iconSize = toPixels(16);
        this.textSize = toPixels(22);
        this.smallGap = toPixels(4);
        this.tinyGap = toPixels(8);
        this.maxWidth = toPixels(240);
        this.rowHeight = toPixels(92);
        this.dialogHeight = toPixels(115);
        this.dialogWidth = toPixels(43);
        this.buttonHeight = toPixels(22);
        this.buttonWidth = toPixels(22);
        this.labelSize = toPixels(20);
        this.strokeWidth = toPixels(9);
        this.panelWidth = toPixels(65);
        this.toolbarHeight = toPixels(30);
    }

    /**
     * Scales dp by the display density and truncates the result toward zero. For example, 25 dp at
     * density 1.5 gives 37.5, stored as 37.
     */
    public final int toPixels(int value) {
        float v = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) value, this.metrics);
        return (int) v;
    }
}
