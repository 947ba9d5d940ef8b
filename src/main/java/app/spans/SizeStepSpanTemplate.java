/*
 * Scales text by a factor picked by index from SIZE_SCALES, 1.5 at index 0 down to 1.0 at 5; other
 * indexes throw in createSpan.
 */
package app.spans;

import android.text.style.RelativeSizeSpan;

/**
 * Relative text size selected by a step index.
 */
public final class SizeStepSpanTemplate extends SpanTemplate {
    public static final float[] SIZE_SCALES = {1.5f, 1.4f, 1.3f, 1.2f, 1.1f, 1.0f};
    public final int sizeIndex;

    public SizeStepSpanTemplate(int value) {
        this.sizeIndex = value;
    }


    @Override
    public Object createSpan() {
        return new RelativeSizeSpan(SIZE_SCALES[sizeIndex]);
    }

}
