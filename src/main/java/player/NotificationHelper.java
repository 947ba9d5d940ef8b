package player;

import android.content.Context;
import android.content.Intent;

import co.ixtara.reader.service.AudioPlayerService;

/**
 * Takes down the audio book's notification for the host app's mini player.
 */
public final class NotificationHelper {
    private static NotificationHelper instance;

    private final Context context;

    private NotificationHelper(Context context) {
        // The application context is kept, so this long-lived instance holds on to no activity.
        this.context = context.getApplicationContext();
    }

    public static NotificationHelper getInstance(Context context) {
        // Only the first caller's context is used; later ones are ignored.
        if (instance == null) instance = new NotificationHelper(context);
        return instance;
    }

    /**
     * Sends the service ACTION_CLOSE: it stops playing, removes its notification and leaves the
     * foreground.
     */
    public void cancelNotification() {
        // startService starts the service if it is not running and hands it the action.
        Intent intent = new Intent(context, AudioPlayerService.class);
        intent.setAction("ACTION_CLOSE");
        context.startService(intent);
    }
}
