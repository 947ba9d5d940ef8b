/*
 * View holder that caches a search row's two text views and is stored as the row's tag.
 */
package app.pdfreader;

import android.widget.TextView;

public final class ResultRowViews {
    public TextView resultText = null;
    public TextView locationText = null;

    public ResultRowViews() {
    }
}
