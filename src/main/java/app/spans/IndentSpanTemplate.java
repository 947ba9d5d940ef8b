/*
 * Makes a LeadingMarginSpan indenting paragraphs by 20 pixels; style run type 9 selects it.
 */
package app.spans;

import android.text.style.LeadingMarginSpan;

public final class IndentSpanTemplate extends SpanTemplate {

    @Override
    public Object createSpan() {
        int indent = 20;
        return new LeadingMarginSpan.Standard(indent);
    }

}
