/*
 * Sets the music stream volume from a seek bar.
 */
package app.pdfreader;

import android.media.AudioManager;
import android.widget.SeekBar;

public final class ReaderVolumeSeekListener
implements SeekBar.OnSeekBarChangeListener {

    public final ReaderFragment reader;

    public ReaderVolumeSeekListener(ReaderFragment reader) {
        this.reader = reader;
    }

    @Override
    public void onProgressChanged(
            SeekBar seekBar, int value, boolean fromUser) {
        // The bar value is used directly as the stream's volume index, for user and programmatic
        // changes alike. No flags are passed, so no system volume panel is requested.
        reader.audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC, value, 0);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seekBar.getProgress();
    }
}
