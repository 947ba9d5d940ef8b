package player;

import android.content.Context;

/**
 * Where the books live: files/jarirreader/<id>.ixtara in app storage, the folder BookStorage scans.
 */
public final class BookFilePaths {
    private BookFilePaths() {}

    public static String getBookPath(Context context, int bookId) {
        return context.getFilesDir().getPath() + "/jarirreader/" + bookId + ".ixtara";
    }
}
