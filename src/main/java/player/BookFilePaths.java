package player;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * Where the books live: files/jarirreader/<id>.ixtara in app storage, the folder BookStorage scans.
 */
public final class BookFilePaths {
    /** The one toast on screen; cancelled before the next one shows, so toasts never stack. */
    public static Toast toast;

    private BookFilePaths() {}

    public static String getBookPath(Context context, int bookId) {
        // Book id 42 gives <filesDir>/jarirreader/42.ixtara.
        return context.getFilesDir().getPath() + "/jarirreader/" + bookId + ".ixtara";
    }

    /**
     * The horizontal scroll of the activity's content, taken off a touch x (relative to the page)
     * to give the x in what the page shows.
     */
    public static float horizontalOffset(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        // 0 when the activity has no content view, so the touch x is used as it is.
        return content == null ? 0f : content.getScrollX();
    }
}
