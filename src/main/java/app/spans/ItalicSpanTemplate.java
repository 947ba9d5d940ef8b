/*
 * Makes a new italic StyleSpan per call; style run type 1 selects it.
 */
package app.spans;

import android.graphics.Typeface;
import android.text.style.StyleSpan;

public final class ItalicSpanTemplate extends SpanTemplate {


    @Override
    public Object createSpan() {
        return new StyleSpan(Typeface.ITALIC);
    }

}
