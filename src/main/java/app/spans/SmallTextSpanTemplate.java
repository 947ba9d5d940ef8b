/*
 * Makes a RelativeSizeSpan at 0.8 times size; run type 3.
 */
package app.spans;

import android.text.style.RelativeSizeSpan;

public final class SmallTextSpanTemplate extends SpanTemplate {


    @Override
    public Object createSpan() {
        return new RelativeSizeSpan(0.8f);
    }

}
