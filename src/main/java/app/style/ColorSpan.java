package app.style;

import android.text.style.ForegroundColorSpan;

/**
 * The text colour of a chapter's styled run.
 */
public class ColorSpan extends ForegroundColorSpan {
    public ColorSpan(int color) {
        // color is an ARGB int; for example, 0xFF000000 is opaque black.
        super(color);
    }
}
