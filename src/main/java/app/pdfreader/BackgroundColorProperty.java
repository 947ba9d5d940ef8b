/*
 * Animation property that reads and writes the backgroundColor field of a PulseSpan, so an
 * animator can change a span's colour.
 */
package app.pdfreader;

import android.util.Property;

import app.pulse.PulseSpan;

public final class BackgroundColorProperty extends Property {

    public BackgroundColorProperty() {
        // Values are boxed Integer colours, and the target must be a PulseSpan or the casts throw.
        super(Integer.class, "MUTABLE_BACKGROUND_COLOR_SPAN_FC_PROPERTY");
    }

    @Override
    public Object get(Object object) {
        return ((PulseSpan) object).backgroundColor;
    }

    @Override
    public void set(Object object, Object value) {
        ((PulseSpan) object).backgroundColor = (Integer) value;
    }
}
