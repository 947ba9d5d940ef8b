/*
 * Makes a new AlignmentSpan centering paragraphs on each call; style run type 11 selects it.
 */
package app.spans;

import android.text.Layout;
import android.text.style.AlignmentSpan;

public final class CenterAlignSpanTemplate extends SpanTemplate {


    @Override
    public Object createSpan() {
        return new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
    }

}
