/*
 * Checks that installing the dictionary from a downloaded ZIP archive copies its one entry to the
 * app's dictionary database once and never over an existing copy. The service is started with the
 * first archive's URI and does the first copy. Later direct calls to
 * DictionaryDbHelper.copyDictionaryFromZip reuse that service as their context. A third archive is
 * damaged so that its copy fails partway, and the test checks what is left on disk.
 */
package app.dictionary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import co.ixtara.reader.util.DictionaryDownloadService;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DictionaryDbHelperTest {

    @Test
    public void copiesTheArchivedDictionaryOnceAndKeepsAnExistingOne() throws Exception {
        // A host starts the service with the downloaded archive's path.
        Activity host = Robolectric.setupActivity(Activity.class);
        // The app's databases folder sits beside its files folder under the app's data directory,
        // so this is where the copy is expected to land.
        File database = new File(host.getFilesDir().getParentFile(), "databases/dictionary.db");
        File first = archive(host, "first.zip", new byte[]{1, 2, 3});
        File second = archive(host, "second.zip", new byte[]{9});
        Intent start = new Intent(host, DictionaryDownloadService.class).setData(Uri.fromFile(first));
        // Fails early if no declared service matches the intent, since startService would then
        // record an intent nobody handles.
        assertNotNull(host.getPackageManager().resolveService(start, 0));
        host.startService(start);
        // Robolectric only records started services, so the test builds the service from the
        // recorded intent and delivers the start command itself.
        DictionaryDownloadService service = Robolectric.buildService(DictionaryDownloadService.class,
                shadowOf(host).getNextStartedService()).create().startCommand(0, 1).get();
        // The service handles its intent on its own thread.
        for (int i = 0; i < 500 && database.length() < 3; i++) Thread.sleep(10);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(database.toPath()));

        // With the database already present, the second archive's single byte must not replace the
        // three bytes copied earlier.
        DictionaryDbHelper.copyDictionaryFromZip(service, second);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(database.toPath()));

        // A copy that fails midway (the archive's entry ends early) leaves no dictionary behind,
        // so the next archive installs.
        database.delete();
        // A fixed seed makes the 20000 bytes the same on every run.
        byte[] content = new byte[20000];
        new Random(1).nextBytes(content);
        File cut = archive(host, "cut.zip", content);
        byte[] zip = Files.readAllBytes(cut.toPath());
        ByteBuffer sizes = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN);
        // "PK\1\2" is the ZIP central directory header signature; the archive has a single entry,
        // so the last match is that entry's header.
        int central = new String(zip, StandardCharsets.ISO_8859_1).lastIndexOf("PK\1\2");
        // Offset 20 in that header holds the entry's compressed size, so halving it makes the
        // entry as listed end before its data does.
        sizes.putInt(central + 20, sizes.getInt(central + 20) / 2);
        Files.write(cut.toPath(), zip);
        DictionaryDbHelper.copyDictionaryFromZip(service, cut);
        assertFalse(database.exists());
        DictionaryDbHelper.copyDictionaryFromZip(service, second);
        assertArrayEquals(new byte[]{9}, Files.readAllBytes(database.toPath()));
    }

    /**
     * Writes a ZIP in the cache folder holding one entry named dictionary.sqlite; closing the
     * stream writes the archive's directory, so the file is complete before it is returned.
     */
    private static File archive(Activity host, String name, byte[] content) throws Exception {
        File file = new File(host.getCacheDir(), name);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
            zip.putNextEntry(new ZipEntry("dictionary.sqlite"));
            zip.write(content);
        }
        return file;
    }
}
