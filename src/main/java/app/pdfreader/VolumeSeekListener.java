/*
 * Maps the slider's progress directly onto the music stream's volume index, and hides the host's
 * volume view when a drag ends.
 */
package app.pdfreader;

import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;

public final class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final PlayerFragment host;

    public VolumeSeekListener(PlayerFragment fragment) {
        this.host = fragment;
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Also runs for programmatic changes. Flag 0 sets the volume without showing the system
        // volume UI.
        this.host.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {
        seekBar.getProgress();
        this.host.volumeView.setVisibility(View.GONE);
    }
}
