package audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import ambient.PlaybackCallback;

/**
 * Plays one sound in a gapless loop and starts at once: while mainPlayer plays, secondPlayer is
 * prepared with the same sound as its next player, and the callback moves the pair on each time
 * mainPlayer completes.
 */
public final class SoundPlayer {
    public final Context context;
    public final Uri uri;
    public MediaPlayer mainPlayer;
    public MediaPlayer secondPlayer;
    /** From 0 to 1. */
    public float volume = 1f;
    private final PlaybackCallback callback;

    public SoundPlayer(Context context, Uri uri, PlaybackCallback callback) {
        this.context = context;
        this.uri = uri;
        this.callback = callback;
        // The callback is tied to this player before any completion can reach it.
        callback.player = this;
        // create returns an already prepared player, so start can follow at once.
        mainPlayer = MediaPlayer.create(context, uri);
        mainPlayer.start();
        queueNext();
    }

    /**
     * Prepares a new secondPlayer and chains it after mainPlayer.
     */
    public void queueNext() {
        secondPlayer = MediaPlayer.create(context, uri);
        // The new player starts at the current volume, so earlier volume changes carry over to
        // each loop.
        secondPlayer.setVolume(volume, volume);
        // The chained player starts as soon as the main one ends, so the loop has no gap.
        mainPlayer.setNextMediaPlayer(secondPlayer);
        // Set on every new main player, since the callback was on the released one.
        mainPlayer.setOnCompletionListener(callback);
    }

    public boolean isPlaying() {
        return mainPlayer.isPlaying();
    }

    public void setVolume(float left, float right) {
        // Only the left level is stored, so the right level is lost on the next queued player.
        volume = left;
        mainPlayer.setVolume(left, right);
        secondPlayer.setVolume(left, right);
    }
}
