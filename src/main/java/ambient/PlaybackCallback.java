package ambient;

import android.media.MediaPlayer;

import audio.SoundPlayer;

/**
 * Keeps a SoundPlayer's loop going: when its main player completes, the chained second player
 * (already playing) becomes the main one and a new second player is queued.
 */
public final class PlaybackCallback implements MediaPlayer.OnCompletionListener {
    /** Set by the SoundPlayer that this callback is given to. */
    public SoundPlayer player;

    @Override
    public void onCompletion(MediaPlayer finished) {
        // Ignores completions before a player is set, and any from a player that is no longer the
        // main one.
        if (player == null || finished != player.mainPlayer) return;
        // The second player was chained with setNextMediaPlayer and is already playing, so it
        // takes over before the finished one is released.
        player.mainPlayer = player.secondPlayer;
        finished.release();
        player.queueNext();
    }
}
