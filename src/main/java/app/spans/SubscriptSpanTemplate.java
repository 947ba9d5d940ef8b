/*
 * Makes a new SubscriptSpan on each call; run type 8.
 */
package app.spans;

import android.text.style.SubscriptSpan;

public final class SubscriptSpanTemplate extends SpanTemplate {


    @Override
    public Object createSpan() {
        return new SubscriptSpan();
    }

}
