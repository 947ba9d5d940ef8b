package binder;

import android.os.Binder;

import co.ixtara.reader.service.AudioPlayerService;

/**
 * Hands the bound AudioPlayerService to a client in the same process.
 */
public final class PlayerBinder extends Binder {
    /**
     * Handed over as the object itself, which works only within one process.
     */
    public final AudioPlayerService service;

    public PlayerBinder(AudioPlayerService service) {
        this.service = service;
    }
}
