/*
 * Loads an ambient sound pack unpacked in a directory. The constructor parses pack.json into sound
 * names, absolute paths of their ogg files and two lists of presets. unpack writes a pack zip into
 * such a directory, and isUnpacked tells whether pack.json is already there, so a caller can
 * unpack once and then construct. Pictures are decoded only when loadBitmap asks for one.
 */
package audio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An unpacked ambient sound pack. The pack file is a zip holding:
 * <pre>
 * pack.json     {"sounds": ["rain", ...],
 *                "primaryPresets": [{"rain": 50, ...}, ...],
 *                "secondaryPresets": [...]}
 * ogg/NAME.ogg  the sound, played in a loop
 * img/NAME.png  its picture
 * </pre>
 * A preset maps sound names to levels from 0 to 100.
 */
public final class AmbientPack {
    public final File directory;
    public final String[] names;
    public final String[] paths;
    public final Map[] primaryPresets;
    public final Map[] secondaryPresets;

    public AmbientPack(File directory) throws IOException, JSONException {
        this.directory = directory;
        // A missing pack.json or a missing "sounds" array makes the constructor throw, while both
        // preset lists are optional.
        JSONObject json = new JSONObject(readText(new File(directory, "pack.json")));
        JSONArray sounds = json.getJSONArray("sounds");
        names = new String[sounds.length()];
        paths = new String[sounds.length()];
        for (int i = 0; i < names.length; i++) {
            names[i] = sounds.getString(i);
            // Paths are built from the names without checking that the files exist.
            paths[i] = new File(directory, "ogg/" + names[i] + ".ogg").getAbsolutePath();
        }
        // optJSONArray gives null for a missing key, and readPresets turns that into an empty
        // array.
        primaryPresets = readPresets(json.optJSONArray("primaryPresets"));
        secondaryPresets = readPresets(json.optJSONArray("secondaryPresets"));
    }

    public static boolean isUnpacked(File directory) {
        // Only the presence of pack.json is checked, not the sound or picture files.
        return new File(directory, "pack.json").isFile();
    }

    /**
     * Writes the zip's entries under the directory.
     */
    public static void unpack(File directory, InputStream input) throws IOException {
        // Closing the zip stream at the end of the try also closes input.
        try (ZipInputStream zip = new ZipInputStream(input)) {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(directory, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent directories are created here because a zip need not list directory
                // entries before the files inside them.
                file.getParentFile().mkdirs();
                try (OutputStream output = new FileOutputStream(file)) {
                    int count;
                    while ((count = zip.read(buffer)) != -1) output.write(buffer, 0, count);
                }
            }
        }
    }

    /**
     * The sound's picture, scaled to the given size.
     */
    public Bitmap loadBitmap(String name, int width, int height) throws IOException {
        File file = new File(directory, "img/" + name + ".png");
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        // decodeFile returns null instead of throwing for a missing or undecodable file, so null
        // becomes an IOException here.
        if (bitmap == null) throw new IOException("Cannot read " + file);
        // The picture is stretched to exactly width by height with filtering, without keeping its
        // aspect ratio.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    private static Map[] readPresets(JSONArray array) throws JSONException {
        if (array == null) return new Map[0];
        Map[] presets = new Map[array.length()];
        for (int i = 0; i < presets.length; i++) {
            JSONObject object = array.getJSONObject(i);
            HashMap<String, Integer> preset = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Each level must be a number, or getInt throws JSONException; the 0 to 100 range
                // is not checked.
                preset.put(key, object.getInt(key));
            }
            presets[i] = preset;
        }
        return presets;
    }

    private static String readText(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            // The whole file is decoded as UTF-8.
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
