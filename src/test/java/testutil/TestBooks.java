/*
 * Collects entries in memory, then writes a zip with info.json first, toc.json only when toc
 * entries exist, and then every other entry in the order it was first added. Each adding method
 * picks the storage: plain, RC4 only, or deflated and then RC4. For the toc and Index files, the
 * choice depends on whether formatVersion is below 10. Builder methods return this, so calls
 * chain. Adding a name twice replaces the data but keeps its first position, as LinkedHashMap
 * does.
 */
package testutil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes small .ixtara books the way ZipBookReader reads them: info.json plain; the Index files plain
 * below formatVersion 10, else deflated then RC4; chapters and .audiosync always deflated then RC4;
 * audio and the PDF RC4 only. The key is the placeholder of zeros.
 */
public final class TestBooks {
    /**
     * Content of info.json, filled by the constructor and by info().
     */
    public final JSONObject info = new JSONObject();
    /**
     * Zip entry paths mapped to bytes already in their stored form.
     */
    private final Map<String, byte[]> entries = new LinkedHashMap<>();
    /**
     * Chapter entries from both chapter() and tocEntry(), in the order they were added.
     */
    private final JSONArray toc = new JSONArray();

    public TestBooks(String type, int formatVersion) {
        put(info, "type", type);
        put(info, "formatVersion", formatVersion);
        put(info, "language", "en");
    }

    public TestBooks info(String key, Object value) {
        put(info, key, value);
        return this;
    }

    /** Adds chapter n (1-based) with its HTML; its toc offset is the given book offset. */
    public TestBooks chapter(String title, int offset, String html) {
        JSONObject chapter = new JSONObject();
        put(chapter, "title", title);
        put(chapter, "offset", offset);
        put(chapter, "length", html.length());
        toc.put(chapter);
        // toc.length() after the put gives n: the first chapter added gives chapter-001.html.
        // Earlier tocEntry calls count too.
        entries.put(String.format("Text/chapter-%03d.html", toc.length()), encoded(bytes(html)));
        return this;
    }

    public TestBooks tocEntry(JSONObject chapter) {
        toc.put(chapter);
        return this;
    }

    /** An Index/ file (pages.json, locations.json, en_index1.json...), encoded by formatVersion. */
    public TestBooks index(String name, Object json) {
        byte[] data = bytes(json.toString());
        // optInt returns 0 when formatVersion is missing, so such a book stores Index files plain.
        entries.put("Index/" + name, info.optInt("formatVersion") < 10 ? data : encoded(data));
        return this;
    }

    /** [wordOffset, timeMs] pairs for chapter n (1-based). */
    public TestBooks audioSync(int chapter, int[][] pairs) {
        JSONArray array = new JSONArray();
        for (int[] pair : pairs) {
            array.put(new JSONArray().put(pair[0]).put(pair[1]));
        }
        // Named after the chapter's HTML path with .audiosync appended.
        entries.put(String.format("Text/chapter-%03d.html.audiosync", chapter), encoded(bytes(array.toString())));
        return this;
    }

    /** Any entry stored RC4-encrypted only (Audio/chapter-%03d.dat, Text/DATA.DATA). */
    public TestBooks encrypted(String name, byte[] data) {
        entries.put(name, rc4(data));
        return this;
    }

    public TestBooks plain(String name, byte[] data) {
        entries.put(name, data);
        return this;
    }

    /** Writes the book to <filesDir>/jarirreader/<id>.ixtara and returns the file. */
    public File write(File filesDir, int id) throws IOException {
        return writeTo(new File(filesDir, "jarirreader/" + id + ".ixtara"));
    }

    public File writeTo(File file) throws IOException {
        // Creates the parent directory when needed; the result is not checked.
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // info.json is always written first and never encoded.
            zip.putNextEntry(new ZipEntry("Index/info.json"));
            zip.write(bytes(info.toString()));
            if (toc.length() > 0) {
                zip.putNextEntry(new ZipEntry("Index/toc.json"));
                byte[] data = bytes(toc.toString());
                // The same formatVersion rule as index() decides the toc's storage.
                zip.write(info.optInt("formatVersion") < 10 ? data : encoded(data));
            }
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        }
        return file;
    }

    public static byte[] encoded(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the deflater in try-with-resources finishes the stream, so out holds the
        // complete deflated data before it is encrypted.
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out, new Deflater())) {
            deflater.write(data);
        } catch (IOException e) {
            // Made unchecked, so builder calls need no throws clause.
            throw new IllegalStateException(e);
        }
        return rc4(out.toByteArray());
    }

    public static byte[] rc4(byte[] data) {
        try {
            // A new cipher per call starts each entry's keystream afresh, so each entry decrypts
            // on its own.
            Cipher cipher = Cipher.getInstance("RC4");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "RC4"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            // JSONObject.put throws the checked JSONException, which is made unchecked here for
            // chaining.
            json.put(key, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
