/*
 * Writes a sample book of the kind named by the intent's "book" extra into the app's files
 * directory under BOOK_ID, then starts the reader for that id through ReaderBuilder. book picks
 * one TestBooks setup for each kind, and the helper methods supply its payloads: a three-page PDF,
 * a run of silent MP3 frames, or the table-of-contents entry for the audio chapter. The write
 * finishes before build runs, so the reader started for that id finds its file already stored.
 */
package co.ixtara.reader.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import co.ixtara.reader.api.ReaderBuilder;

import java.io.IOException;

import testutil.TestBooks;

/**
 * The host app's part, for the README's example: it stores a small book (the extra "book": text,
 * pdf or audio) as files/jarirreader/<id>.ixtara and opens it with ReaderBuilder.
 */
public class ExampleHostActivity extends Activity {
    /**
     * Both the stored file and ReaderBuilder use this id; ReaderActivity derives the book's path
     * from it.
     */
    public static final int BOOK_ID = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
        String kind = getIntent().getStringExtra("book");
        try {
            // A missing extra means the text book. A failed write becomes an unchecked exception,
            // since onCreate cannot throw IOException.
            book(kind == null ? "text" : kind).write(getFilesDir(), BOOK_ID);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Runs only after the book file is written, so the reader it starts can open it.
        new ReaderBuilder(this, BOOK_ID).setTitle("An example book").setPercentageView(1f).build();
    }

    private static TestBooks book(String kind) {
        // Any kind other than "pdf" or "audio", including "text" and unknown values, reaches the
        // default branch and builds the text book.
        switch (kind) {
            case "pdf":
                // The "length" of 3 matches the three pages that threePagePdf declares.
                return new TestBooks("pdf", 10).info("length", 3).encrypted("Text/DATA.DATA", threePagePdf());
            case "audio":
                // The "audioDuration" of 2 matches the two seconds passed to silentMp3.
                return new TestBooks("mp3", 10).info("audioDuration", 2)
                        .tocEntry(chapter("Opening", 0, "chapter-001.mp3"))
                        .encrypted("Audio/chapter-001.dat", silentMp3(2));
            default:
                // Chapter two's offset 36 is the length of chapter one's text. With page ends 35
                // and 54, ChapterListAdapter's rule puts chapter one on page 1. It puts chapter
                // two on page 2, because 35 is before 36 and 54 is not.
                return new TestBooks("epub", 10).info("length", 60)
                        .chapter("The first chapter", 0, "Once upon a time there was a reader.")
                        .chapter("The second chapter", 36, "It read to the end.")
                        .index("pages.json", new org.json.JSONArray().put(35).put(54));
        }
    }

    /** A PDF whose page tree has three pages. */
    private static byte[] threePagePdf() {
        // The PDF has a catalog, a page tree with Count 3 and three page objects that each point
        // back to it.
        String pdf = "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R 5 0 R] /Count 3 >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\n4 0 obj << /Type /Page /Parent 2 0 R >> endobj\n"
                + "5 0 obj << /Type /Page /Parent 2 0 R >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n";
        // ISO-8859-1 maps each of these ASCII characters to one byte, so the bytes match the text
        // exactly.
        return pdf.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /** Silent MPEG-1 layer III at 32 kbit/s and 32 kHz: 144-byte frames of 36 ms. */
    private static byte[] silentMp3(int seconds) {
        // Only whole frames fit. For 2 seconds, 2000 / 36 gives 55 frames by integer division, and
        // 55 * 144 gives 7920 bytes.
        byte[] audio = new byte[seconds * 1000 / 36 * 144];
        // The step equals the frame size and the length is a multiple of it, so i + 3 always stays
        // inside the array. Every frame gets the same four header bytes, and its remaining bytes
        // stay zero.
        for (int i = 0; i < audio.length; i += 144) {
            audio[i] = (byte) 0xFF;
            audio[i + 1] = (byte) 0xFB;
            audio[i + 2] = 0x18;
            audio[i + 3] = (byte) 0xC4;
        }
        return audio;
    }

    private static org.json.JSONObject chapter(String title, int offset, String file) {
        try {
            // Every entry gets the same wordCount of 2. put throws the checked JSONException,
            // which is rethrown unchecked.
            return new org.json.JSONObject().put("title", title).put("offset", offset).put("audioFile", file).put("wordCount", 2);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
