package app.spans;

import app.style.ColorSpan;

public final class ColorSpanTemplate extends SpanTemplate {

    public final int color;

    public ColorSpanTemplate(int color) {

        this.color = color;
    }


    /**
     * 0x336699 and 0x80336699 both yield opaque 0xFF336699.
     */
    @Override
    public Object createSpan() {
        // -1 is kept as is; any other value is made fully opaque
        int alphaNormalizedColor = (color != -1) ? (0xFF000000 | color) : color;
        return new ColorSpan(alphaNormalizedColor);
    }

}
