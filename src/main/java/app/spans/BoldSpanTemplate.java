/*
 * Makes a new bold StyleSpan per call; style run type 0 selects it.
 */
package app.spans;

import android.graphics.Typeface;
import android.text.style.StyleSpan;

public final class BoldSpanTemplate extends SpanTemplate {


    @Override
    public Object createSpan() {
        return new StyleSpan(Typeface.BOLD);
    }

}
