package co.ixtara.reader.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The font picker of the reader's settings panel.
 */
public class FontSpinner extends Spinner {

    /**
     * For creation in code. The next constructor serves inflation from layouts.
     */
    public FontSpinner(Context context) {
        super(context);
    }

    public FontSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
