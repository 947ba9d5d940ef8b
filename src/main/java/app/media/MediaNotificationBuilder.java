/*
 * Builds the media-playback notification for AudioPlayerService. The constructor registers a
 * low-importance channel, and each buildNotification call makes service PendingIntents for the
 * previous, play/pause and next controls, plus a tap intent that reopens the reader. The
 * MediaStyle is tied to a MediaSession that the first call creates and later calls reuse. The
 * channel id used by the builder has to match the one registered in the constructor.
 */
package app.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.session.MediaSession;

import co.ixtara.reader.R;
import co.ixtara.reader.ReaderActivity;
import co.ixtara.reader.service.AudioPlayerService;

public final class MediaNotificationBuilder {
    public final AudioPlayerService service;
    /** The session the notifications link to, made with the first one; the service releases it. */
    public MediaSession mediaSession;

    public MediaNotificationBuilder(AudioPlayerService context) {
        service = context;
        // The channel id doubles as its name, and buildNotification repeats the same literal, so
        // both must change together.
        String name = "audio player";
        NotificationChannel channel = new NotificationChannel(name, "Media Playback", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Media Playback Controls");

        NotificationManager notificationManager = service.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    public final Notification buildNotification(String text, boolean isPlaying, Bitmap bitmap) {
        PendingIntent pausePending;
        PendingIntent nextPending;
        PendingIntent previousPending;
        Intent intent;
        // Each control sends an Intent with an action string back to AudioPlayerService, which
        // tells the service which button was pressed.
        intent = new Intent(service, AudioPlayerService.class);
        intent.setAction("ACTION_PLAY_PAUSE");
        pausePending = PendingIntent.getService(service, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        intent = new Intent(service, AudioPlayerService.class);
        intent.setAction("ACTION_NEXT");
        nextPending = PendingIntent.getService(service, 1, intent, PendingIntent.FLAG_IMMUTABLE);

        intent = new Intent(service, AudioPlayerService.class);
        intent.setAction("ACTION_PREVIOUS");
        previousPending = PendingIntent.getService(service, 2, intent, PendingIntent.FLAG_IMMUTABLE);

        // The MediaSession is created on the first call and kept; it is activated and given the
        // token that MediaStyle links to.
        if (mediaSession == null) mediaSession = new MediaSession(service, "PlayerService");
        if (!mediaSession.isActive()) {
            mediaSession.setActive(true);
        }
        // The flags are set on every call, so a session that is reused keeps handling media
        // buttons and transport controls.
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // The compact-view indices follow the order of addAction below: 0 is Previous, 1 is
        // Play/Pause and 2 is Next.
        Notification.MediaStyle style = new Notification.MediaStyle()
                .setShowActionsInCompactView(0, 1, 2)
                .setMediaSession(mediaSession.getSessionToken());

        // A tap opens the reader on the book that plays, with what that reader was opened with.
        Intent readerIntent = (service.readerIntent == null ? new Intent(service, ReaderActivity.class) : new Intent(service.readerIntent))
                .putExtra("bookId", service.getBookId())
                .putExtra("title", text).putExtra("position", service.getPosition());
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with request code
        // 0, so the bookId, title and position come from this call and not from an earlier one.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                service, 0, readerIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The play/pause action shows the pause icon while isPlaying is true and the play icon
        // otherwise.
        Notification.Builder builder = new Notification.Builder(service, "audio player")
                .setContentTitle(text)
                .setSmallIcon(R.drawable.ic_play)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setStyle(style)
                .setContentIntent(pendingIntent)
                .addAction(R.drawable.ic_prev_chapter, "Previous", previousPending)
                .addAction(
                        isPlaying ? R.drawable.icon_pause : R.drawable.ic_play, "Play/Pause", pausePending)
                .addAction(R.drawable.ic_next_chapter, "Next", nextPending);

        // A null bitmap leaves the notification without a large icon.
        if (bitmap != null) {
            builder.setLargeIcon(bitmap);
        }

        return builder.build();
    }
}
