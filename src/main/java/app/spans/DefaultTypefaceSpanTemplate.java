/*
 * Makes a CustomTypefaceSpan carrying the default Font's typeface on each call; style run type 12
 * selects it.
 */
package app.spans;

import co.ixtara.reader.api.Font;
import app.style.CustomTypefaceSpan;

public final class DefaultTypefaceSpanTemplate extends SpanTemplate {


    @Override
    public Object createSpan() {
        return new CustomTypefaceSpan(Font.DEFAULT.getTypeface());
    }

}
