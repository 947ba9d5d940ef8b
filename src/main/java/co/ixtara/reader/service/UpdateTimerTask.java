/*
 * On each Timer tick, posts a subscription check on the service to the handler, run only while the
 * service has a player; the handler's thread, not the Timer's, does the work.
 */
package co.ixtara.reader.service;

import android.os.Handler;

import java.util.TimerTask;

public final class UpdateTimerTask extends TimerTask {
    public final AudioPlayerService service;
    public final Handler handler;
    public UpdateTimerTask(AudioPlayerService service, Handler handler) {
        super();
        this.service = service;
        this.handler = handler;
    }
    @Override public final void run() {
        handler.post(() -> {
            if (service.player == null) return;
            AudioPlayerService.checkSubscription(service);
        });
    }
}
