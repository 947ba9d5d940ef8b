/*
 * Makes a new SuperscriptSpan on each call; run type 7.
 */
package app.spans;

import android.text.style.SuperscriptSpan;

public final class SuperscriptSpanTemplate extends SpanTemplate {

    @Override
    public Object createSpan() {
        return new SuperscriptSpan();
    }

}
