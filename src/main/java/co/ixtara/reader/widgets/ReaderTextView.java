package co.ixtara.reader.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The page's text. It keeps the range the reader has selected (drawn by the page's own spans, not
 * by the view).
 */
public class ReaderTextView extends TextView {
    /**
     * Not clamped when set; getSelectedText clamps.
     */
    public int selectedStart;
    public int selectedEnd;

    public ReaderTextView(Context context) {
        super(context);
    }

    public ReaderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The ends may come in either order. */
    public void setSelection(int start, int end) {
        selectedStart = Math.min(start, end);
        selectedEnd = Math.max(start, end);
    }

    public int getSelectedStart() {
        return selectedStart;
    }

    public int getSelectedEnd() {
        return selectedEnd;
    }

    /** The selected text, cut to the text's bounds; "" when nothing is selected. */
    public String getSelectedText() {
        CharSequence text = getText();
        // Clamped to the text: with text length 10, a selection of 8 to 15 gives 8 to 10. A
        // negative start becomes 0, and a start past the end gives "".
        int end = Math.min(selectedEnd, text.length());
        int start = Math.min(Math.max(0, selectedStart), end);
        return text.subSequence(start, end).toString();
    }
}
