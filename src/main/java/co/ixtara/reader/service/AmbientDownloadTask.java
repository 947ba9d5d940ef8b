package co.ixtara.reader.service;

import android.os.AsyncTask;

import java.io.File;

import app.notes.DownloadResultEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Background task to download pack of ambient sounds
 */
public final class AmbientDownloadTask extends AsyncTask<Void, Integer, Boolean> {
    public final AmbientSoundService service;
    public final File cacheFile;
    public AmbientDownloadTask(AmbientSoundService service, File cacheFile) {
        this.service = service;
        this.cacheFile = cacheFile;
    }
    @Override public final void onPostExecute(Boolean result) {
        // Result is a Boolean. Comparing it with false unboxes it, so a null result would throw.
        if (result == false) {
            service.downloading = false;
        } else {
            // A new load task unpacks the fresh archive and installs it into the service.
            service.loadPack();
            service.downloading = false;
        }
        // Posted once downloading is cleared, so a failure offers the download again at once.
        EventBus.getDefault().post(new DownloadResultEvent(result));
    }
    @Override
    public final Boolean doInBackground(Void... params) {
        return AmbientSoundService.downloadPackFile(cacheFile);
    }
}
