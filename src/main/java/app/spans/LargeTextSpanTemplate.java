/*
 * Makes a RelativeSizeSpan at 1.25 times size; run type 2.
 */
package app.spans;

import android.text.style.RelativeSizeSpan;

public final class LargeTextSpanTemplate extends SpanTemplate {


    @Override
    public Object createSpan() {
        return new RelativeSizeSpan(1.25f);
    }

}
