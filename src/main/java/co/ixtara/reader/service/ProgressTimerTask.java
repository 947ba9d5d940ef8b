/*
 * Ticks on a Timer thread and hands each tick to the given handler, so the service's player and
 * fields are touched only on the handler's thread. A tick does nothing without a player; otherwise
 * it updates the word position unless PlaybackUtils reports the path as not MP3, then posts
 * progress.
 */
package co.ixtara.reader.service;

import android.os.Handler;

import java.util.TimerTask;

import app.media.PlaybackUtils;

public final class ProgressTimerTask extends TimerTask {
    public final AudioPlayerService service;
    public final Handler handler;

    public ProgressTimerTask(AudioPlayerService service, Handler handler) {
        super();
        this.service = service;
        this.handler = handler;
    }

    @Override public final void run() {
        handler.post(() -> {
            if (service.player == null) return;
            if (!PlaybackUtils.isNotMp3(service.path)) {
                service.updateWordPosition();
            }
            service.postProgress();
        });
    }
}
