package app.dictionary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import co.ixtara.reader.util.DictionaryDownloadService;

import java.io.File;
import java.nio.file.Files;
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
        File database = new File(host.getFilesDir().getParentFile(), "databases/dictionary.db");
        File first = archive(host, "first.zip", new byte[]{1, 2, 3});
        File second = archive(host, "second.zip", new byte[]{9});
        Intent start = new Intent(host, DictionaryDownloadService.class).setData(Uri.fromFile(first));
        assertNotNull(host.getPackageManager().resolveService(start, 0));
        host.startService(start);
        DictionaryDownloadService service = Robolectric.buildService(DictionaryDownloadService.class,
                shadowOf(host).getNextStartedService()).create().startCommand(0, 1).get();
        // The service handles its intent on its own thread.
        for (int i = 0; i < 500 && database.length() < 3; i++) Thread.sleep(10);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(database.toPath()));

        DictionaryDbHelper.copyDictionaryFromZip(service, second);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(database.toPath()));
    }

    private static File archive(Activity host, String name, byte[] content) throws Exception {
        File file = new File(host.getCacheDir(), name);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
            zip.putNextEntry(new ZipEntry("dictionary.sqlite"));
            zip.write(content);
        }
        return file;
    }
}
