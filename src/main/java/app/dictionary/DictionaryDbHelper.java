/*
 * Base SQLiteOpenHelper for the dictionary database, plus a static routine that unpacks the
 * dictionary.sqlite entry from a downloaded zip into dictionary.db in the app's databases folder.
 * The copy runs only when dictionary.db does not exist yet. A failed copy removes the partial
 * file, so a later call can try again.
 */
package app.dictionary;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import co.ixtara.reader.util.DictionaryDownloadService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipFile;

public abstract class DictionaryDbHelper extends SQLiteOpenHelper {
    public static int copyStatus;

    protected DictionaryDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    // Extracts dictionary.sqlite from the downloaded archive into the app's databases folder.
    public static void copyDictionaryFromZip(DictionaryDownloadService service, File file) {
        InputStream zis;
        OutputStream out;
        // The databases folder sits beside the files folder, under the same parent directory.
        File directory = new File(service.getFilesDir().getParentFile(), "databases");
        File databaseFile;
        if (!directory.exists()) {
            directory.mkdirs();
        }
        databaseFile = new File(directory, "dictionary.db");
        // An existing dictionary.db is kept as is, and the archive is not opened at all.
        if (!databaseFile.exists()) {
            ZipFile zipFile = null;
            out = null;
            try {
                zipFile = new ZipFile(file);
                zis = zipFile.getInputStream(zipFile.getEntry("dictionary.sqlite"));
                out = new FileOutputStream(databaseFile);
                // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
                byte[] b = new byte[4096];
                while (true) {
                    int length = zis.read(b);
                    if (-1 == length) {
                        break;
                    }
                    out.write(b, 0, length);
                }
                out.close();
                zis.close();
                zipFile.close();
            } catch (Exception e) {
                Log.e("a", "doInBackground: error creating db", e);
                try {
                    if (out != null) out.close();
                    if (zipFile != null) zipFile.close();
                } catch (Exception ignored) {
                }
                // A partly written copy goes, or it would stay the dictionary for good.
                databaseFile.delete();
            }
        }
    }
}
