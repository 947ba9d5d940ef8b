/*
 * Makes a TypefaceSpan for the monospace family; run type 5.
 */
package app.spans;

import android.text.style.TypefaceSpan;

public final class MonospaceSpanTemplate extends SpanTemplate {

    @Override
    public Object createSpan() {
        return new TypefaceSpan("monospace");
    }

}
