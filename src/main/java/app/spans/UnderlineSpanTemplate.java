/*
 * Makes a new UnderlineSpan on each call; run type 6.
 */
package app.spans;

import android.text.style.UnderlineSpan;

public final class UnderlineSpanTemplate extends SpanTemplate {

    @Override
    public Object createSpan() {
        return new UnderlineSpan();
    }

}
