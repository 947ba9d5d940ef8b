package player;

import android.content.Context;
import android.widget.Toast;

/**
 * Where the books live: files/jarirreader/<id>.ixtara in app storage, the folder BookStorage scans.
 */
public final class BookFilePaths {
    /** The one toast on screen; cancelled before the next one shows, so toasts never stack. */
    public static Toast toast;

    private BookFilePaths() {}

    public static String getBookPath(Context context, int bookId) {
        return context.getFilesDir().getPath() + "/jarirreader/" + bookId + ".ixtara";
    }
}
