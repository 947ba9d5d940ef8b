/*
 * Runs as a foreground service that plays looping ambient sounds from a downloadable pack, one
 * SoundPlayer per sound name. downloadPack hands the fetch to AmbientDownloadTask, whose
 * background step calls downloadPackFile; onBind and a finished download call loadPack, and
 * AmbientLoadTask unpacks the file into a directory, sets ambientPack and replaces players with an
 * array sized to its names. Levels on a 0–10 scale go through setVolume, which creates, restarts
 * or pauses the player at the sound's index. Presets and audio-focus gains both feed applyPreset,
 * and the players array, ambientPack and downloading are shared with the two tasks.
 */
package co.ixtara.reader.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import co.ixtara.reader.R;

import audio.AmbientPack;
import audio.SoundPlayer;
import app.notes.DownloadProgressEvent;
import app.notes.DownloadResultEvent;
import ambient.PlaybackCallback;
import ambient.ServiceBinder;
import ambient.TickRunnable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class AmbientSoundService extends Service implements AudioManager.OnAudioFocusChangeListener {
    private final ServiceBinder binder = new ServiceBinder(this);
    /**
     * Set true when a download task is started and cleared by AmbientDownloadTask.onPostExecute,
     * whether the download succeeded or not.
     */
    boolean downloading;
    /**
     * Indexed like ambientPack.names; a slot stays null until setVolume first gives that sound a
     * level above 0, and AmbientLoadTask replaces the whole array after each load.
     */
    SoundPlayer[] players = new SoundPlayer[0];
    AmbientPack ambientPack;
    /**
     * Raw map of sound name to Integer level, filled by snapshotVolumes on a passing focus loss
     * and replayed on focus gain; releasePlayers empties it.
     */
    HashMap savedVolumes;
    /**
     * Count how often each preset list has been stepped and are taken modulo the list's length, so
     * with three presets successive calls apply 0, 1, 2, 0 and so on.
     */
    private int primaryPresetCursor = 0, secondaryPresetCursor = 0;
    /**
     * Created on the thread that builds the service, so tick callbacks run on that thread's
     * looper.
     */
    private final Handler handler = new Handler();
    final TickRunnable tickRunnable = new TickRunnable(this);

    /**
     * Static, so a cancel request applies to whichever download is running. It is cleared once
     * the download loop sees it and when a new download starts; volatile, as the download's thread
     * reads what the main thread sets.
     */
    private static volatile boolean downloadCancelled = false;

    /**
     * Where downloadPack fetches the pack from. The host app (or a test) may point it elsewhere.
     */
    public static String packUrl = "https://downloads.example/static/ambient.yqta";

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Create the notification channel for Android 8.0 (API level 26) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The builder below names the same channel ID, so the two strings must change
            // together.
            String CHANNEL_ID = "AmbientSoundServiceChannel";
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Ambient Sound Service Channel",
                    NotificationManager.IMPORTANCE_NONE
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }

        // Create a notification for the foreground service.
        Notification notification = new NotificationCompat.Builder(this, "AmbientSoundServiceChannel")
                .setContentTitle("Ambient Sound Service")
                .setContentText("Playing ambient sounds")
                .setSmallIcon(R.drawable.ic_play)
                .build();

        // Promote the service to the foreground.
        startForeground(1, notification);
        Log.d("AmbientSoundService", "AmbientSoundService started in foreground");
        // START_NOT_STICKY: if the system kills the process, the service is not restarted until
        // something starts it again.
        return START_NOT_STICKY;
    }

    /**
     * Each bind takes audio focus and starts a fresh load; the load is asynchronous, so hasPack
     * may still be false when the binder is returned.
     */
    @Override public final IBinder onBind(Intent intent) {
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        loadPack();

        return binder;
    }

    /**
     * True once AmbientLoadTask has parsed the unpacked pack; until then most methods below return
     * an empty or zero result or do nothing.
     */
    public final boolean hasPack() {
        return ambientPack != null;
    }
    public final boolean isDownloading() {
        return downloading;
    }
    /**
     * Unpacks into the "ambient" directory next to the "ambient.yqta" file that downloadPack
     * stores and AmbientLoadTask reads.
     */
    public final void loadPack() {
        File cacheFile = new File(getFilesDir(), "ambient");
        new AmbientLoadTask(this, cacheFile).execute();
    }
    /**
     * If the pack file is already present, no download starts and a success result is posted at
     * once, so listeners take the same path as after a finished download. Otherwise the cancel
     * flag is cleared first so an earlier cancel cannot stop the new download.
     */
    public final void downloadPack() {
        File cacheFile = new File(getFilesDir(), "ambient.yqta");
        if (cacheFile.exists()) {
            EventBus.getDefault().post(new DownloadResultEvent(true));
            return;
        }
        downloadCancelled = false;
        new AmbientDownloadTask(this, cacheFile).execute();
        downloading = true;
    }
    /**
     * Returns the level on the 0–10 scale setVolume takes, truncated: a player at 0.55 gives 5.
     * Unknown names, sounds without a player and paused sounds all read 0.
     */
    public final int getVolume(String soundName) {
        int soundIndex = -1;
        if (ambientPack != null) {
            for (int i = 0; i < ambientPack.names.length; i++) {
                if (soundName.equals(ambientPack.names[i])) {
                    soundIndex = i;
                    break;
                }
            }
        }

        if (soundIndex < 0) return 0;

        final SoundPlayer player = players[soundIndex];
        if (player == null || !player.isPlaying()) return 0;
        return (int) (player.volume * 10);
    }
    /**
     * Returns null when no pack is loaded or the image cannot be read; the IOException is logged,
     * not thrown.
     */
    public final Bitmap getBitmap(String soundName, int width, int height) {
        if (ambientPack == null) return null;
        try {
            return ambientPack.loadBitmap(soundName, width, height);
        } catch (IOException e) {
            Log.e("AmbientSoundService", "getBitmap: unable to load bitmap", e);
            return null;
        }
    }
    /**
     * names and paths are parallel arrays, so the matching index picks the path; an empty string
     * means no pack or no such name.
     */
    public final String getSoundPath(String soundName) {
        if (ambientPack == null) return "";
        for (int i = 0; i < ambientPack.names.length; i++) {
            if (ambientPack.names[i].equals(soundName)) {
                return ambientPack.paths[i];
            }
        }
        return "";
    }
    /**
     * Hands out the pack's own array, not a copy.
     */
    public final String[] getSoundNames() {
        if (ambientPack == null) return new String[0];
        return ambientPack.names;
    }
    /**
     * The cursor is incremented after use, so the first call applies preset 0. reset=true releases
     * every player first, so sounds the preset does not name fall silent.
     */
    public final void nextPrimaryPreset() {
        if (ambientPack == null) return;
        applyPreset(ambientPack.primaryPresets[(primaryPresetCursor++) % ambientPack.primaryPresets.length], true);
    }
    public final void nextSecondaryPreset() {
        if (ambientPack == null) return;
        applyPreset(ambientPack.secondaryPresets[(secondaryPresetCursor++) % ambientPack.secondaryPresets.length], true);
    }

    /**
     * Pending ticks are removed so none runs against the destroyed service, and focus is given up
     * after the players are released.
     */
    @Override public final void onDestroy() {
        super.onDestroy();

        releasePlayers();
        stopTicking();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
    }
    /**
     * Slots are nulled but the array keeps its length, so indices still line up with
     * ambientPack.names. Resetting savedVolumes leaves a later focus gain nothing to restore.
     */
    public final void releasePlayers() {
        for (int i = 0, sl = players.length; i < sl; i++) {
            final SoundPlayer player = players[i];
            if (player == null) continue;
            player.mainPlayer.release();
            player.secondPlayer.release();
            players[i] = null;
        }
        savedVolumes = new HashMap();
    }
    // Pauses the sounds and keeps their levels for resume, as a passing loss of audio focus does.
    public final void pause() {
        onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    }
    public final void resume() {
        onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    }
    /**
     * Posts the tick once, 500 ms from now; calling it twice queues two runs, and stopTicking
     * removes every pending post of this runnable.
     */
    public final void startTicking() {
        handler.postDelayed(tickRunnable, 500);
    }
    public final void stopTicking() {
        handler.removeCallbacks(tickRunnable);
    }
    /**
     * Does nothing until a pack is loaded. Permanent loss frees the players and the saved levels,
     * so a later gain restores nothing; both transient losses snapshot the levels first, then
     * pause or duck. Gain replays the snapshot without reset, so existing players are kept and
     * setVolume restarts the paused ones.
     */
    public final void onAudioFocusChange(int focusChange) {
        if (ambientPack == null) return;

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                releasePlayers();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                savedVolumes = snapshotVolumes();
                for (SoundPlayer sp: players) if (sp != null && sp.isPlaying()) sp.mainPlayer.pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                savedVolumes = snapshotVolumes();
                // Ducking leaves sounds playing at a tenth of full volume; the snapshot just taken
                // holds the levels to return to.
                for (SoundPlayer sp: players) if (sp != null && sp.isPlaying()) sp.setVolume(0.1f, 0.1f);
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                // The snapshot is not cleared after use, so a second gain applies it again.
                if (savedVolumes != null && !savedVolumes.isEmpty()) applyPreset(savedVolumes, false);
                break;
        }
    }

    /**
     * Each value is cast to Integer and divided by 10 with integer division before reaching
     * setVolume: 75 becomes 7 and 9 becomes 0, which pauses an existing player. With reset false,
     * players not named in the map keep playing as they are.
     */
    private void applyPreset(Map preset, boolean reset) {
        if (reset) releasePlayers();
        for (final Object k : preset.keySet()) {
            final String soundName = (String) k;
            final Object rawRatio = preset.get(soundName);
            if (rawRatio == null) return;
            final int ratio = (Integer) rawRatio;
            setVolume(ratio / 10, soundName);
        }
    }

    /**
     * Called from AmbientDownloadTask's background step. The body goes to a temp file first and is
     * copied to cacheFile only after the whole download, so an interrupted transfer never leaves a
     * file at the pack path. Progress events go out at 0 and then after every chunk read.
     */
    static boolean downloadPackFile(File cacheFile) {
        InputStream input = null;
        OutputStream output = null;
        InputStream cacheInput = null;
        OutputStream cacheOutput = null;
        File tempFile = null;
        try {
            URL url = new URL(packUrl);
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(5000);
            connection.connect();

            int fileLength = connection.getContentLength();

            input = url.openStream();

            tempFile = File.createTempFile("download", "ambient");
            output = new FileOutputStream(tempFile);

            byte data[] = new byte[1024];
            int total = 0;
            int count;
            int percentComplete = 0;
            EventBus.getDefault().post(new DownloadProgressEvent(0));

            // Chunks are up to 1024 bytes; the cancel flag is checked after each write, so
            // cancelDownload takes effect at the next chunk, not at once.
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
                total += count;
                if (downloadCancelled) {
                    downloadCancelled = false;
                    output.close();
                    input.close();
                    tempFile.delete();
                    return false;
                } else {
                    // Taken in long, so a pack past 21 MB does not overflow; with no length sent it
                    // stays 0. For example 500000 of 1000000 bytes gives 50.
                    percentComplete = fileLength > 0 ? (int) (total * 100L / fileLength) : 0;
                    EventBus.getDefault().post(new DownloadProgressEvent(percentComplete));
                }
            }

            output.close();
            input.close();

            // Copies the finished temp file into cacheFile with the same buffer.
            cacheInput = new FileInputStream(tempFile);
            cacheOutput = new FileOutputStream(cacheFile);

            while ((count = cacheInput.read(data)) != -1) {
                cacheOutput.write(data, 0, count);
            }

            cacheInput.close();
            cacheOutput.close();

            tempFile.delete();

            return true;
        } catch (IOException e) {
            // A failed read or write leaves no open stream and no temp file behind, nor a partly
            // copied pack that would count as downloaded.
            try { if (output != null) output.close(); } catch (IOException ignored) {}
            try { if (input != null) input.close(); } catch (IOException ignored) {}
            try { if (cacheOutput != null) cacheOutput.close(); } catch (IOException ignored) {}
            try { if (cacheInput != null) cacheInput.close(); } catch (IOException ignored) {}
            if (tempFile != null) tempFile.delete();
            cacheFile.delete();
            return false;
        }
    }

    /**
     * Only sets the flag; the running download notices it after its next chunk, deletes its temp
     * file and returns false, which AmbientDownloadTask posts as a failed result.
     */
    public static void cancelDownload() {
        downloadCancelled = true;
    }

    /**
     * Builds one entry per pack name, so sounds never started are recorded too, as 0.
     */
    private HashMap snapshotVolumes() {
        HashMap snapshot = new HashMap();
        if (ambientPack == null) return snapshot;
        for (int i = 0, sl = ambientPack.names.length; i < sl; i++) {
            // Scaled by 100, unlike getVolume which scales by 10; applyPreset divides by 10, so
            // 0.5 is stored as 50 and restores as 5. A paused (muted) sound is stored as 0.
            snapshot.put(ambientPack.names[i], players[i] == null || !players[i].isPlaying() ? 0 : (int) (players[i].volume * 100));
        }
        return snapshot;
    }
    /**
     * Takes a level on the 0–10 scale. A level of 0 or less pauses an existing player without
     * releasing it; levels above 10 clamp to 10, so 15 gives full volume 1.0 while 4 gives 0.4.
     */
    public final void setVolume(int volume, String soundName) {
        if (ambientPack == null) return;

        int soundIndex = -1;
        if (ambientPack != null) {
            for (int i = 0; i < ambientPack.names.length; i++) {
                if (soundName.equals(ambientPack.names[i])) {
                    soundIndex = i;
                    break;
                }
            }
        }
        if (soundIndex < 0) return;

        final SoundPlayer player = players[soundIndex];
        if (player != null && volume <= 0) {
            if (player.isPlaying()) player.mainPlayer.pause();
            return;
        }

        if (volume < 0) volume = 0;
        if (volume > 10) volume = 10;
        final float vol = volume / 10.0f;

        // A first nonzero level creates the player for the sound's ogg file inside the pack
        // directory, for example <pack>/ogg/rain.ogg for the name "rain".
        if (player == null) {
            // Only a missing player gets here with a level of 0 or less, so silence never creates
            // a player.
            if (volume == 0) return;
            File packDir = ambientPack.directory;
            final Uri uri = Uri.fromFile(new File(String.format(packDir.getAbsolutePath() + "/ogg/%s.ogg", soundName)));
            PlaybackCallback callback = new PlaybackCallback();
            SoundPlayer newPlayer = new SoundPlayer(this, uri, callback);
            newPlayer.setVolume(vol, vol);
            players[soundIndex] = newPlayer;
        } else {
            player.setVolume(vol, vol);
            // Raising the level of a paused sound resumes it.
            if (!player.isPlaying()) player.mainPlayer.start();
        }
    }
}
