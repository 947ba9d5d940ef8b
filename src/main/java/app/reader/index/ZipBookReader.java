/*
 * Reads a book stored as a zip archive: metadata, table of contents, page numbers, named
 * locations, chapter HTML, audio sync data and images. The index entries are stored plain when the
 * info entry reports formatVersion below 10, and otherwise go through decodeStream, which
 * RC4-decrypts and then inflates them; chapter text and audio sync are decoded that way whatever
 * the version. The RC4 key is shared static state: setPassword replaces it, and every later decode
 * uses the new key. Most readers open and close the archive themselves and answer null on a
 * missing file or any exception, while parseToc, readLocations and readAudioSync work on a ZipFile
 * the caller opened and still owns.
 */
package app.reader.index;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import co.ixtara.reader.api.IxtaraFileInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.book.AudioSync;
import app.book.Chapter;

public abstract class ZipBookReader {

    // Placeholder RC4 key; setPassword can replace it
    public static byte[] rc4Key = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Built from the default key when the class loads; setPassword rebuilds it, and decodeStream
     * and extractEntry read whatever value it holds at call time.
     */
    public static SecretKeySpec keySpec = new SecretKeySpec(rc4Key, "RC4");
    /**
     * One sixteenth of the VM's maximum heap, in kilobytes: a 256 MB maximum gives 262144 / 16 =
     * 16384.
     */
    public static final int maxCacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 16;
    public static final String logTag = ZipBookReader.class.getSimpleName();

    /**
     * A null password keeps the current key bytes but still rebuilds keySpec. A non-null one is
     * Base64-decoded into the key, and Base64.decode throws IllegalArgumentException on malformed
     * input.
     */
    public static void setPassword(String password) {
        if (password != null) {
            rc4Key = Base64.decode(password, Base64.DEFAULT);
        }
        keySpec = new SecretKeySpec(rc4Key, "RC4");

        Log.i(logTag, "setPASSWORD: called");
    }

    public static Bitmap loadImage(String zipPath, String imageName, int maxWidth, int maxHeight) {
        // Each prefix is stripped at most once, in this order, so "/../img.png" becomes
        // "../img.png" and then "img.png".
        if (imageName.startsWith("/")) {
            imageName = imageName.substring(1);
        }
        if (imageName.startsWith("./")) {
            imageName = imageName.substring(2);
        }
        if (imageName.startsWith("../")) {
            imageName = imageName.substring(3);
        }

        File file;
        if (!(file = new File(zipPath)).exists()) {
            return null;
        }

        InputStream inputStream;
        Bitmap bitmap;

        try (ZipFile zipFile = new ZipFile(file)) {
            ZipEntry zipEntry = zipFile.getEntry(imageName);
            if (zipEntry == null) {
                // The exact-name lookup failed, so fall back to a scan that ignores case.
                zipEntry = findImageEntry(imageName, zipFile);
                if (zipEntry == null) {
                    return null;
                }
            }


            inputStream = zipFile.getInputStream(zipEntry);

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass reads only the dimensions and uses up the stream, which is why the
            // entry is opened again before the real decode.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, opts);
            inputStream.close();

            inputStream = zipFile.getInputStream(zipEntry);
            int scale = 1;
            // Scale doubles while both thirds exceed the limits. For a 4000x3000 image with a
            // 500x400 limit, the ratios are 1333 and 1000: scale 2 gives 666 and 500, both still
            // over, so it becomes 4, where 250 is no longer over 400 and the loop stops.
            if (opts.outHeight > maxHeight || opts.outWidth > maxWidth) {
                int heightRatio = opts.outHeight / 3;
                int widthRatio = opts.outWidth / 3;
                while ((heightRatio / scale) > maxHeight && (widthRatio / scale) > maxWidth)
                    scale *= 2;
            }

            opts.inSampleSize = scale;
            opts.inJustDecodeBounds = false;
            // RGB_565 uses two bytes per pixel and drops alpha.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            opts.inDither = true;

            bitmap = BitmapFactory.decodeStream(inputStream, null, opts);
            inputStream.close();
            zipFile.close();

            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Scans every entry and logs each name, returning the first whose name equals imageName
     * ignoring case, or null.
     */
    public static ZipEntry findImageEntry(String imageName, ZipFile zipFile){
        for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements(); ) {
            ZipEntry entry = e.nextElement();
            String zipEntryName = entry.getName();
            Log.i(logTag, "findBookImage: zipEntryName = " + zipEntryName + " --------  source= " + imageName);

            if(entry.getName().equalsIgnoreCase(imageName)) return entry;
        }
        return null;
    }

    public static String chapterFileName(int number) {
        // Pads to at least three digits: 7 gives "Text/chapter-007.html" and 1234 gives
        // "Text/chapter-1234.html".
        return String.format(Locale.US, "Text/chapter-%03d.html", number);
    }

    /**
     * Reads until end of stream and leaves closing the input to the caller.
     */
    public static byte[] readAll(InputStream input) throws IOException {
        final int bufferSize = 4096;
        byte[] buffer = new byte[bufferSize];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int len;
        while ((len = input.read(buffer)) != -1) {
            output.write(buffer, 0, len);
        }
        output.close();
        return output.toByteArray();
    }

    /**
     * Null for a null path, a missing file or any failure while opening the archive.
     */
    public static Chapter[] readToc(String zipPath) {
        if (zipPath == null) {
            return null;
        }

        File file;
        if (!(file = new File(zipPath)).exists()) {
            return null;
        }
        try {
            ZipFile zipFile = new ZipFile(file);
            Chapter[] chapters = parseToc(zipPath, zipFile);

            zipFile.close();
            return chapters;
        } catch (Exception e) {
            return null;
        }
    }

    public static Chapter[] parseToc(String zipPath, ZipFile zipFile) {
        try {

            ZipEntry zipEntry;
            // No toc entry yields null rather than an empty array.
            InputStream input = (zipEntry = zipFile.getEntry("Index/toc.json"))==null?null:zipFile.getInputStream(zipEntry);
            if (input == null) {
                return null;
            }

            byte[] data;
            // readBookInfo opens the archive a second time, only to get formatVersion.
            if (readBookInfo(zipPath).formatVersion < 10) {
                data = readAll(input);
            } else {
                data = decodeStream(input);
            }

            String stringData = new String(data, "utf8");
            input.close();
            LinkedList<Chapter> chapterList = new LinkedList<>();
            // A JSON error is swallowed: chapters parsed before the error are kept, and
            // unparseable text gives an empty array.
            try {
                JSONArray chaptersArray = new JSONArray(stringData);
                for (int i = 0; i < chaptersArray.length(); ++i) {
                    Chapter chapter = new Chapter(chaptersArray.getJSONObject(i));
                    chapterList.add(chapter);
                }
            } catch (JSONException ignored) {
            }
            return chapterList.toArray(new Chapter[chapterList.size()]);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null when the file or the entry is missing, the data isn't a JSON array of ints, or reading
     * fails.
     */
    public static int[] readPageNumbers(String zipPath) {
        File file;
        if (!(file = new File(zipPath)).exists()) {
            return null;
        }
        try (ZipFile zipFile = new ZipFile(file)) {
            ZipEntry zipEntry = zipFile.getEntry("Index/pages.json");
            if (zipEntry == null) {
                zipFile.close();
                return null;
            }
            InputStream input = zipFile.getInputStream(zipEntry);
            byte[] data;
            if (readBookInfo(zipPath).formatVersion < 10) {
                data = readAll(input);
            } else {
                data = decodeStream(input);
            }
            String stringData = new String(data, "utf8");
            input.close();
            zipFile.close();
            try {
                JSONArray dataArray = new JSONArray(stringData);
                int[] result = new int[dataArray.length()];
                for (int i = 0; i < result.length; ++i) {
                    result[i] = dataArray.getInt(i);
                }
                return result;
            } catch (JSONException ignored) {
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * A path containing "stream" is refused with null. A missing info entry gives info built from
     * an empty JSON object, not null.
     */
    public static IxtaraFileInfo readBookInfo(String zipPath) {
        if (zipPath == null || zipPath.contains("stream")) {
            return null;
        }

        InputStream input;

        try {
            File file;
            if (!(file = new File(zipPath)).exists()) {
                Log.e(logTag, "getBookInfo: zip file not exists path = " + zipPath, null);
                return null;
            }

            ZipFile zipFile = new ZipFile(file);

            ZipEntry zipEntry = zipFile.getEntry("Index/info.json");
            if (zipEntry == null) {
                zipFile.close();
                return new IxtaraFileInfo(new JSONObject());
            }

            input = zipFile.getInputStream(zipEntry);
            byte[] data;
            // The info entry is always read plain, because its formatVersion decides how the other
            // index entries are decoded.
            data = readAll(input);
            String stringData = new String(data, "utf8");
            input.close();

            zipFile.close();
            return new IxtaraFileInfo(new JSONObject(stringData));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True when any entry name contains "Audio/" anywhere, for example "Audio/ch1.mp3" or
     * "Media/Audio/x.mp3". An IO failure gives false.
     */
    public static boolean hasAudioBook(String zipPath) {
        if (zipPath == null) {
            return false;
        }
        File file;
        if (!(file = new File(zipPath)).exists()) {
            Log.e(logTag, "hasAudioBook: zip file not exists path = " + zipPath, null);
            return false;
        }
        try (ZipFile zipFile = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!entry.getName().contains("Audio/")) continue;
                zipFile.close();
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    // Decrypts the stream with RC4, then inflates the decrypted data
    public static byte[] decodeStream(InputStream stream) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {

        Cipher cipher = Cipher.getInstance("RC4");
        cipher.init(Cipher.DECRYPT_MODE, keySpec);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // Writes flow through the cipher first and then the inflater, so the data is decrypted
        // before it is decompressed into outputStream.
        OutputStream output = new CipherOutputStream(new InflaterOutputStream(outputStream, new Inflater()), cipher);
        final int bufferSize = 8192;
        byte[] buffer = new byte[bufferSize];
        int len;
        while ((len = stream.read(buffer)) != -1) {
            output.write(buffer, 0, len);
        }

        // The caller's stream is closed here, so callers don't close it afterwards.
        stream.close();

        output.flush();
        // Closing the chain finalizes the cipher and finishes the inflater. Reading outputStream
        // before this could miss the last bytes, and data that isn't valid deflate after
        // decryption throws here or during the writes.
        output.close();
        return outputStream.toByteArray();
    }


    /**
     * Writes the entry to file decrypted but not inflated. A missing archive or entry leaves the
     * target untouched, and any other failure is silent and can leave a partial file.
     */
    public static void extractEntry(String zipPath, File file, String zipEntryName) {
        ZipFile zipFile = null;
        FileOutputStream outputStream = null;
        try {
            File archiveFile;
            if (!(archiveFile = new File(zipPath)).exists()) {
                return;
            }


            zipFile = new ZipFile(archiveFile);

            ZipEntry zipEntry = zipFile.getEntry(zipEntryName);
            if (zipEntry == null) {
                return;
            }

            outputStream = new FileOutputStream(file);


            InputStream input = zipFile.getInputStream(zipEntry);



            Cipher cipher = Cipher.getInstance("RC4");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);


            OutputStream output = new CipherOutputStream(outputStream, cipher);
            final int bufferSize = 8192;
            byte[] buffer = new byte[bufferSize];
            int len;
            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }

            input.close();
            output.flush();
            outputStream.close();

        } catch (Exception ignored) {
        } finally {
            // Runs on early returns too, so the archive is released on every path; closing the
            // already-closed file stream again is harmless.
            try {
                if (outputStream != null) outputStream.close();
                if (zipFile != null) zipFile.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The caller opens and closes zipFile. Null for a missing entry, malformed JSON or any read or
     * decode failure.
     */
    public static HashMap<String, Integer> readLocations(String zipPath, ZipFile zipFile) {
        try {

            ZipEntry zipEntry = zipFile.getEntry("Index/locations.json");
            if (zipEntry == null) {
                return null;
            }
            InputStream input = zipFile.getInputStream(zipEntry);
            byte[] data;
            if (readBookInfo(zipPath).formatVersion < 10) {
                data = readAll(input);
            } else {
                data = decodeStream(input);
            }
            String stringData = new String(data, "utf8");
            input.close();
            HashMap<String, Integer> result = new HashMap<>();

            try {
                JSONObject json = new JSONObject(stringData);

                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Only Integer values are kept, so a value such as 12.5 or "12" is skipped.
                    if (json.get(key) instanceof Integer) {
                        result.put(key, json.getInt(key));
                    }
                }
                return result;
            } catch (JSONException ignored) {
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    /**
     * A missing entry or text that isn't a JSON array gives an AudioSync over null, while a read
     * or decode failure gives null itself. The entry name adds ".audiosync" to the chapter file
     * name, for example "Text/chapter-003.html.audiosync".
     */
    public static AudioSync readAudioSync(ZipFile zipFile, int chapterIndex) {
        try {
            ZipEntry zipEntry = zipFile.getEntry(chapterFileName(chapterIndex) + ".audiosync");
            if (zipEntry == null) {
                return new AudioSync(null);
            }
            InputStream input = zipFile.getInputStream(zipEntry);
            // Always decoded, whatever formatVersion is, and decodeStream closes input.
            byte[] data = decodeStream(input);

            String stringData = new String(data, "utf8");
            try {
                JSONArray dataArray = new JSONArray(stringData);
                return new AudioSync(dataArray);
            } catch (JSONException ignored) {
            }
            return new AudioSync(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null when the file or chapter entry is missing or decoding fails. The inner catch swallows
     * decode errors so the archive is still closed before returning.
     */
    public static String readChapterText(int chapterIndex, String zipPath) {
        File file = new File(zipPath);
        if (!file.exists()) {
            return null;
        }

        ZipFile zipFile;
        String stringData = null;
        try {
            zipFile = new ZipFile(file);

            try {
                ZipEntry zipEntry = zipFile.getEntry(chapterFileName(chapterIndex));

                if (zipEntry != null) {
                    InputStream input = zipFile.getInputStream(zipEntry);
                    byte[] data = decodeStream(input);
                    stringData = new String(data, "utf8");
                }
            } catch (Exception ignored) {
            }
            zipFile.close();
            return stringData;
        } catch (Exception e) {
            return null;
        }
    }

}
