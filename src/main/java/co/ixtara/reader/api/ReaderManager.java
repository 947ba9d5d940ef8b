package co.ixtara.reader.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import ambient.ServiceBinder;
import binder.PlayerBinder;
import co.ixtara.reader.service.AmbientSoundService;
import co.ixtara.reader.service.AudioPlayerService;

/**
 * Binds the audio book service and the ambient sound service for the whole process and hands out
 * the running instances. bind must be called before the reader's screens ask for a service: the
 * binding completes on a later pass of the main thread, and until then the getters return null.
 */
public final class ReaderManager {
    private static ReaderManager instance;

    private Context context;
    private AudioPlayerService audioSyncService;
    private AmbientSoundService ambientSoundService;

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A binder of another type leaves the field null.
            if (binder instanceof PlayerBinder) audioSyncService = ((PlayerBinder) binder).service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared, so getAudioSyncService returns null until the service connects again.
            audioSyncService = null;
        }
    };

    private final ServiceConnection ambientConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) ambientSoundService = ((ServiceBinder) binder).service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ambientSoundService = null;
        }
    };

    /**
     * Created on first call, with no locking.
     */
    public static ReaderManager getInstance() {
        if (instance == null) instance = new ReaderManager();
        return instance;
    }

    /**
     * Binds both services through the application context, so they outlive the activity that
     * called. Later calls in the same application do nothing.
     */
    public void bind(Context context) {
        // Compares by identity with the application context. The first call always binds, and
        // later calls from any activity of the app return here.
        if (this.context == context.getApplicationContext()) return;
        this.context = context.getApplicationContext();
        this.context.bindService(new Intent(this.context, AudioPlayerService.class), audioConnection, Context.BIND_AUTO_CREATE);
        this.context.bindService(new Intent(this.context, AmbientSoundService.class), ambientConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The audio book service. A service that is not playing is started as well, so that it puts
     * itself in the foreground and keeps playing when the reader goes away.
     */
    public AudioPlayerService getAudioSyncService() {
        // Also sent while still unbound, so the service is started before the connection delivers
        // it. The result may still be null.
        if (context != null && (audioSyncService == null || !audioSyncService.isPlaying())) {
            context.startService(new Intent(context, AudioPlayerService.class));
        }
        return audioSyncService;
    }

    /**
     * The ambient sound service, started so that it puts itself in the foreground.
     */
    public AmbientSoundService getAmbientSoundService() {
        // Sent on every call, bound or not.
        if (context != null) {
            context.startService(new Intent(context, AmbientSoundService.class));
        }
        return ambientSoundService;
    }
}
