package co.ixtara.reader.util;

import android.app.IntentService;
import android.content.Intent;

import app.dictionary.DictionaryDbHelper;

import java.io.File;

/**
 * Installs the dictionary: the Intent's data names the downloaded archive, whose dictionary.sqlite
 * goes to databases/dictionary.db.
 */
public class DictionaryDownloadService extends IntentService {
    public DictionaryDownloadService() {
        super("DictionaryDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on its worker thread, one Intent at a time. A missing Intent or
        // data does nothing.
        if (intent != null && intent.getData() != null) {
            // The data URI's path is used as a file path.
            DictionaryDbHelper.copyDictionaryFromZip(this, new File(intent.getData().getPath()));
        }
    }
}
