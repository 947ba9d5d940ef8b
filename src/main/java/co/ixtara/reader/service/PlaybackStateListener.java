/*
 * Listens to a media3 Player for AudioPlayerService, passing each playback-state change together
 * with the service to its static onPlayerState handler, and asks the shared mini player to refresh
 * when playing starts or stops.
 */
package co.ixtara.reader.service;

import androidx.media3.common.Player;

import player.MiniPlayerHolder;

public final class PlaybackStateListener implements Player.Listener {
    public final AudioPlayerService service;

    public PlaybackStateListener(AudioPlayerService service) {
        this.service = service;
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
        Player.Listener.super.onPlaybackStateChanged(state);
        AudioPlayerService.onPlayerState(service, state);
    }

    // The host's mini player shows play or pause as the audio does.
    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        MiniPlayerHolder.getInstance().updatePlayPause();
    }
}
