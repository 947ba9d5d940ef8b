/*
 * Checks BookStorage's view of books saved in app storage. It covers which book ids are local, the
 * info read from each book, whether a book carries audio and the defaults for an id with no book.
 * It also checks that deleting a book removes its row from BookDatabase's book_key table.
 */
package co.ixtara.reader.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import app.session.BookDatabase;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testutil.TestBooks;

@RunWith(RobolectricTestRunner.class)
public class BookStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void listsReadsAndDeletesStoredBooks() throws Exception {
        // Book 12 is an audio book whose info entries and single audio entry the assertions below
        // read back.
        new TestBooks("mp3", 10).info("length", 1200).info("pages", 7).info("audioDuration", 95)
                .info("isSample", true).encrypted("Audio/chapter-001.dat", new byte[]{1, 2})
                .write(context.getFilesDir(), 12);
        new TestBooks("epub", 10).write(context.getFilesDir(), 3);
        // An empty .ixtara file whose name holds no book id must not show up as a local book.
        new File(context.getFilesDir(), "jarirreader/a.ixtara").createNewFile();

        int[] ids = BookStorage.getLocalBooks(context);
        // Sorted so the check does not depend on the order getLocalBooks returns.
        Arrays.sort(ids);
        assertArrayEquals(new int[]{3, 12}, ids);
        assertTrue(BookStorage.isBookLocal(context, 12));
        assertFalse(BookStorage.isBookLocal(context, 4));

        BookInfo info = BookStorage.getBookInfo(context, 12);
        assertEquals("mp3", info.getFileType());
        assertEquals(1200, info.getLength());
        assertEquals(7, info.getPages());
        assertEquals(95, info.getAudioDuration());
        assertTrue(info.isSample());
        assertTrue(BookStorage.hasAudioFile(context, 12));
        // Book 3 has no audio entry, so it has no audio file.
        assertFalse(BookStorage.hasAudioFile(context, 3));

        // An id with no book still gets an info object, with the epub type and the 'ar' language
        // as defaults.
        BookInfo missing = BookStorage.getBookInfo(context, 99);
        assertEquals(BookInfo.BOOK_TYPE_EPUB, missing.getFileType());
        assertEquals("ar", missing.getLanguage());

        // A key row is stored for book 12 so that deleting the book can be seen to remove it too.
        ContentValues key = new ContentValues();
        key.put("book_id", 12);
        key.put("key", "AAAAAAAAAAAAAAAAAAAAAA==");
        BookDatabase.getInstance(context).getWritableDatabase().insert("book_key", null, key);
        BookStorage.deleteBook(context, 12);
        assertFalse(BookStorage.isBookLocal(context, 12));
        try (Cursor rows = BookDatabase.getInstance(context).getReadableDatabase()
                .query("book_key", null, "book_id = ?", new String[]{"12"}, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }
}
