/*
 * A ListAdapter subtype that adds no methods of its own.
 */
package app.reader.state;

import android.widget.ListAdapter;

public interface ChapterListAdapter extends ListAdapter {
}
