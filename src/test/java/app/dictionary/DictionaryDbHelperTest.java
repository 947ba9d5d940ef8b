package app.dictionary;

import static org.junit.Assert.assertArrayEquals;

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
        DictionaryDownloadService service = Robolectric.setupService(DictionaryDownloadService.class);
        File database = new File(service.getFilesDir().getParentFile(), "databases/dictionary.db");
        File first = archive(service, "first.zip", new byte[]{1, 2, 3});
        File second = archive(service, "second.zip", new byte[]{9});

        DictionaryDbHelper.copyDictionaryFromZip(service, first);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(database.toPath()));

        DictionaryDbHelper.copyDictionaryFromZip(service, second);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(database.toPath()));
    }

    private static File archive(DictionaryDownloadService service, String name, byte[] content) throws Exception {
        File file = new File(service.getCacheDir(), name);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
            zip.putNextEntry(new ZipEntry("dictionary.sqlite"));
            zip.write(content);
        }
        return file;
    }
}
