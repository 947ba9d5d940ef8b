package co.ixtara.reader.service;

import android.os.AsyncTask;

import audio.AmbientPack;
import audio.SoundPlayer;
import event.SoundsLoadedEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

/**
 * Unpacks the downloaded ambient pack if needed and loads it into the service.
 */
public final class AmbientLoadTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Loading needs an unpacked directory, so the archive is extracted on first use.
     */
    public final AmbientSoundService service;
    public final File cacheFile;
    public AmbientLoadTask(AmbientSoundService service, File cacheFile) {
        this.service = service;
        this.cacheFile = cacheFile;
    }
    @Override public final void onPostExecute(Boolean cached) {
        // Bails out quietly on any failure, leaving the previous pack and players untouched.
        if (cached == null || !cached || !cacheFile.exists() || !cacheFile.isDirectory()) return;
        try {
            service.ambientPack = new AmbientPack(cacheFile);
        } catch (IOException e) {
            return;
        } catch (JSONException e) {
            return;
        }
        // Players are recreated after every load so that their indices match the new names; the
        // old ones are released first, so none plays on out of reach.
        for (SoundPlayer old : service.players) if (old != null) { old.mainPlayer.release(); old.secondPlayer.release(); }
        service.players = new SoundPlayer[service.ambientPack.names.length];
        EventBus.getDefault().post(new SoundsLoadedEvent());
    }
    @Override public final Boolean doInBackground(Void... params) {
        try {
            // Already unpacked, so the archive is not read again.
            if (AmbientPack.isUnpacked(cacheFile)) return true;
            File zip = new File(service.getFilesDir(), "ambient.yqta");
            if (!zip.exists()) return false;
            FileInputStream fis = new FileInputStream(zip);
            AmbientPack.unpack(cacheFile, fis);
            // Extraction counts as success only if the directory then checks as unpacked.
            if (!AmbientPack.isUnpacked(cacheFile)) return false;
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
