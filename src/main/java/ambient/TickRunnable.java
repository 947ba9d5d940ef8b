package ambient;

import co.ixtara.reader.service.AmbientSoundService;

/**
 * The service's tick: once started by startTicking it posts itself again every 500 ms, until
 * stopTicking removes it.
 */
public final class TickRunnable implements Runnable {
    public final AmbientSoundService service;

    public TickRunnable(AmbientSoundService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // The repost happens in startTicking, so each run schedules the next.
        service.startTicking();
    }
}
