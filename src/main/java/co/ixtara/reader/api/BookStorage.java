/*
 * Finds, describes and deletes downloaded books. The local book list comes from scanning the
 * jarirreader directory on every call, taking ids from file names ending in ".ixtara". Book info
 * and audio checks go through ZipBookReader on the path that BookFilePaths gives for an id.
 * Deletion first removes the book's database rows, then the file.
 */
package co.ixtara.reader.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.reader.index.ZipBookReader;

import app.session.BookDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import player.BookFilePaths;

/**
 * Static helpers for books kept as "<id>.ixtara" files under files/jarirreader in app storage.
 */
public class BookStorage {
    @SuppressWarnings("unused")
    private static final String TAG = "BookStorage";

    BookStorage() {}

    public static BookInfo getBookInfo(Context context, int bookId) {
        String path = BookFilePaths.getBookPath(context, bookId);
        IxtaraFileInfo ixtaraFileInfo = ZipBookReader.readBookInfo(path);

        if (ixtaraFileInfo == null) {
            return new BookInfo();
        }

        return new BookInfo(ixtaraFileInfo);
    }

    /**
     * Rescans the directory each time. Ids come in the order that listFiles returns, which is not
     * guaranteed.
     */
    public static int[] getLocalBooks(Context context) {
        ArrayList<Integer> localBooks = getStorageFilesIds(context);
        return localBooks.stream().mapToInt(Integer::intValue).toArray();
    }

    public static boolean isBookLocal(Context context, int bookId) {
        ArrayList<Integer> localBooks = getStorageFilesIds(context);
        // contains boxes bookId, and Integer equality compares values, so 12 matches a file named
        // "12.ixtara".
        return localBooks.contains(bookId);
    }

    public static void deleteBook(Context context, int bookId) {
        BookDatabase bookDatabase = BookDatabase.getInstance(context);
        SQLiteDatabase db = bookDatabase.getWritableDatabase();
        if (db != null) {
            // The book's rows in book_key are removed before the file. A database exception is
            // swallowed, but the database is still closed and the file delete still runs.
            String selection = "book_id = ?";
            try {
                String[] selectionArgs = { String.valueOf(bookId) };
                db.delete("book_key", selection, selectionArgs);
            } catch (Exception ignored) {
            } finally {
                db.close();
            }
        }

        Path filePath = Paths.get(BookFilePaths.getBookPath(
            context,
            bookId
        ));

        // If the file is already gone, Files.delete throws NoSuchFileException, which is an
        // IOException and is ignored here, so deleting twice is silent.
        try {
            Files.delete(filePath);
        } catch (IOException ignored) {
        }
    }

    public static boolean hasAudioFile(Context context, int id) {
        String path = BookFilePaths.getBookPath(context, id);
        return ZipBookReader.hasAudioBook(path);
    }

    private static ArrayList<Integer> getStorageFilesIds(Context context) {
        ArrayList<Integer> localBookIds = new ArrayList<>();
        File[] files = getFilesInDirectory(context);
        // listFiles returns null when the directory is missing or cannot be read. Callers then get
        // an empty list rather than an exception.
        if (files == null) {
            logError();
            return localBookIds;
        }

        for (File file : files) {
            processFile(file, localBookIds);
        }

        return localBookIds;
    }

    private static File[] getFilesInDirectory(Context context) {
        String path = context.getFilesDir().getPath() + "/jarirreader";
        File root = new File(path);
        return root.listFiles();
    }

    private static void processFile(File file, ArrayList<Integer> localBookIds) {
        if (isValidFile(file)) {
            addFileId(file, localBookIds);
        }
    }

    private static boolean isValidFile(File file) {
        // The check is on the name only and is case-sensitive, so "5.IXTARA" is not counted.
        return file.getName().endsWith(".ixtara");
    }

    private static void addFileId(File file, ArrayList<Integer> localBookIds) {
        try {
            // The id is the text before the first dot, so "12.ixtara" gives 12; "a.ixtara" fails to
            // parse and is skipped. Duplicate ids cannot arise from distinct names with the same
            // prefix unless they differ after the first dot.
            String[] split = file.getName().split("\\.");
            // A name with nothing before the first dot, such as ".ixtara", gives "" and fails to
            // parse. So does an id beyond the int range, such as "99999999999.ixtara". Both are
            // skipped.
            localBookIds.add(Integer.parseInt(split[0]));
        } catch (NumberFormatException e) {
            logError("Invalid file name format: " + file.getName(), e);
        }
    }

    private static void logError() {
    }

    private static void logError(String s, Exception e) {
    }
}
