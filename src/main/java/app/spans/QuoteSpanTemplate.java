/*
 * Makes a new QuoteSpan on each call; run type 4.
 */
package app.spans;

import android.text.style.QuoteSpan;

public final class QuoteSpanTemplate extends SpanTemplate {

    @Override
    public Object createSpan() {
        return new QuoteSpan();
    }

}
