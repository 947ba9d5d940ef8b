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
    // The reader page's geometry, in pixels. The page text view sits at (originX, originY) in the
    // page, paddingLeft/paddingRight from its sides and paddingTop + paddingBottom + footerHeight
    // shorter than the page (the footer holds the page's time and progress labels).
    public final int paddingLeft;
    public final int paddingRight;
    public final int paddingTop;
    public final int paddingBottom;
    public final int footerHeight;
    public final int originX;
    public final int originY;
    /** How much narrower than the text view a justified line is laid out. */
    public final int sidePadding;
    /** The reader's action bar and bottom bar, which a picture on a page keeps clear of. */
    public final int topChrome;
    public final int bottomChrome;
    /** The size of the selection's context menu (page_context_menu). */
    public final int pointerWidth;
    public final int pointerHeight;
    public final int touchSlop;
    public final int noteIconWidth;
    public final int noteIconHeight;
    public final int savedIconWidth;
    public final int savedIconHeight;
    /** The magnifier: the text view's place in the page, the lens size and its frame's width. */
    public final int left;
    public final int top;
    public final int width;
    public final int height;
    public final int inset;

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
        this.paddingLeft = marginLarge;
        this.paddingRight = marginMedium;
        this.paddingTop = toolbarHeight;
        this.paddingBottom = tinyGap;
        this.footerHeight = textSize;
        this.originX = paddingLeft;
        this.originY = paddingTop;
        this.sidePadding = smallGap;
        this.topChrome = toPixels(56);
        this.bottomChrome = toPixels(56);
        this.pointerWidth = maxWidth;
        this.pointerHeight = panelWidth;
        this.touchSlop = tinyGap;
        this.noteIconWidth = iconSize;
        this.noteIconHeight = iconSize;
        this.savedIconWidth = buttonWidth;
        this.savedIconHeight = buttonHeight;
        this.left = originX;
        this.top = originY;
        this.width = dialogHeight;
        this.height = dialogWidth;
        this.inset = smallGap;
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
