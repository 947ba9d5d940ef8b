package ambient;

import android.os.Binder;

import co.ixtara.reader.service.AmbientSoundService;

/**
 * Hands the bound AmbientSoundService to a client in the same process.
 */
public final class ServiceBinder extends Binder {
    /**
     * The object itself is handed over, so this works only within the service's own process.
     */
    public final AmbientSoundService service;

    public ServiceBinder(AmbientSoundService service) {
        this.service = service;
    }
}
