/*
 * Draws and measures a text run in a fixed typeface, so line breaking and drawing use the same
 * glyph widths.
 */
package app.style;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws and measures its text in the given typeface, keeping the paint's bold and italic.
 */
public class CustomTypefaceSpan extends MetricAffectingSpan {
    public final Typeface typeface;

    public CustomTypefaceSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    private void apply(Paint paint) {
        Typeface old = paint.getTypeface();
        // The style comes from the paint's current typeface, so a bold run stays bold in the new
        // family. A paint with no typeface counts as normal.
        int style = old == null ? Typeface.NORMAL : old.getStyle();
        paint.setTypeface(Typeface.create(typeface, style));
    }
}
