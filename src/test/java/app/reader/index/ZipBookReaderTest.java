/*
 * Checks ZipBookReader against books written by TestBooks, once for format version 5 and once for
 * version 10. It reads the book info, table of contents, page ends, chapter text, location map,
 * audio sync, an extracted audio entry and a scaled image. A second test covers a zip with no info
 * entry and a path with no file. Each reader call takes the book's file path, except that
 * readLocations and readAudioSync also take a ZipFile that the caller opens and closes.
 */
package app.reader.index;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.book.AudioSync;
import app.book.Chapter;

import co.ixtara.reader.api.IxtaraFileInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testutil.TestBooks;

@RunWith(RobolectricTestRunner.class)
public class ZipBookReaderTest {
    private final File dir = RuntimeEnvironment.getApplication().getFilesDir();

    @Test
    public void readsEveryPartOfABookInBothFormats() throws Exception {
        // Each version is written to its own file, so the two runs do not share a book.
        for (int version : new int[]{5, 10}) {
            String path = new TestBooks("epub", version).info("language", "ar").info("length", 40)
                    .chapter("One", 0, "<p>first chapter</p>").chapter("Two", 20, "<p>second</p>")
                    .index("pages.json", new JSONArray("[0,10,20,40]"))
                    .index("locations.json", new JSONObject("{\"ch2#a\":25,\"bad\":\"x\"}"))
                    .audioSync(2, new int[][]{{0, 0}, {4, 900}})
                    .encrypted("Audio/chapter-001.dat", new byte[]{7, 8, 9})
                    .plain("Images/dot.png", png())
                    .writeTo(new File(dir, "book" + version + ".ixtara")).getPath();

            IxtaraFileInfo info = ZipBookReader.readBookInfo(path);
            assertEquals(version, info.formatVersion);
            // The 'ar' language entry is what sets isArabic.
            assertTrue(info.isArabic);
            assertEquals(40, info.length);

            Chapter[] toc = ZipBookReader.readToc(path);
            assertEquals(2, toc.length);
            assertEquals("Two", toc[1].title);
            assertEquals(20, toc[1].startOffset);
            // An index begun before any chapter is paged waits for chapter 1.
            assertEquals(1, new ChapterPageIndex(toc, null).findFirstUnloadedChapter());
            assertArrayEquals(new int[]{0, 10, 20, 40}, ZipBookReader.readPageNumbers(path));
            // Chapter numbers passed to readChapterText start at 1.
            assertEquals("<p>second</p>", ZipBookReader.readChapterText(2, path));

            try (ZipFile zip = new ZipFile(path)) {
                // The non-integer 'bad' entry is dropped, which leaves one location.
                HashMap locations = ZipBookReader.readLocations(path, zip);
                assertEquals(25, locations.get("ch2#a"));
                assertEquals(1, locations.size());
                // Chapter 2's sync pairs are a word offset and a time: the second pair {4, 900}
                // gives word offset 4 and time 900.
                AudioSync sync = ZipBookReader.readAudioSync(zip, 2);
                assertEquals(Integer.valueOf(4), sync.wordOffsets.get(1));
                assertEquals(Long.valueOf(900), sync.timeOffsets.get(1));
                // A chapter with no sync data gives an empty AudioSync, not null.
                assertTrue(ZipBookReader.readAudioSync(zip, 1).wordOffsets.isEmpty());
            }

            File audio = new File(dir, "audio.mp3");
            // The extracted file holds the same bytes that were given to encrypted(...).
            ZipBookReader.extractEntry(path, audio, "Audio/chapter-001.dat");
            assertArrayEquals(new byte[]{7, 8, 9}, Files.readAllBytes(audio.toPath()));

            // The link is relative and differs from the stored 'Images/dot.png' in its leading
            // '../' and in letter case, yet the image is found; within 100 by 100 bounds it keeps
            // its 2-pixel width.
            Bitmap image = ZipBookReader.loadImage(path, "../images/DOT.png", 100, 100);
            assertNotNull(image);
            assertEquals(2, image.getWidth());
        }
    }

    @Test
    public void aBookWithoutInfoHasDefaultsAndAMissingFileHasNone() throws Exception {
        File bare = new File(dir, "bare.ixtara");
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(Files.newOutputStream(bare.toPath()))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("Text/readme"));
        }
        // With no info entry the info falls back to an empty type and zero length, while a path
        // with no file gives null.
        IxtaraFileInfo info = ZipBookReader.readBookInfo(bare.getPath());
        assertEquals("", info.type);
        assertEquals(0, info.length);
        assertNull(ZipBookReader.readBookInfo(new File(dir, "none.ixtara").getPath()));
        // The bare book has no chapters, and readToc gives null for it.
        assertNull(ZipBookReader.readToc(bare.getPath()));
    }

    /**
     * Encodes a 2 by 2 bitmap as PNG at quality 100, so the decoded image is expected to be 2
     * pixels wide.
     */
    private static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
