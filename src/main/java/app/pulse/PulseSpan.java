package app.pulse;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

/**
 * A background colour that can change after the span is set: an animator writes backgroundColor
 * and the next draw of the text paints it.
 */
public final class PulseSpan extends CharacterStyle implements UpdateAppearance {
    /**
     * The change shows only at the next draw, so the text must be redrawn after writing it.
     */
    public int backgroundColor;

    @Override
    public void updateDrawState(TextPaint paint) {
        // Only the background is set; the text colour stays as the paint has it.
        paint.bgColor = backgroundColor;
    }
}
