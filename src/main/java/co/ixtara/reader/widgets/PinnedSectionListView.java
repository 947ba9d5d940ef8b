package co.ixtara.reader.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;

/**
 * The notes list: a ListView whose section header rows (the adapter's pinned view type) stay at
 * the top while their section scrolls under them.
 */
public class PinnedSectionListView extends de.halfbit.pinnedsection.PinnedSectionListView {

    /**
     * refreshPinnedSection needs the adapter to be a BaseAdapter. Any other adapter type throws
     * ClassCastException there.
     */
    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Pins the header of the section at the top of the list again; the list rebuilds it whenever
     * its adapter reports a change.
     */
    public void refreshPinnedSection() {
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
    }
}
