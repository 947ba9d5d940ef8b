/*
 * Routes brightness slider changes to the reader. Progress above 125 calls applyBrightness, and
 * 125 or below calls applyDimming.
 */
package app.pdfreader;

import android.widget.SeekBar;

public final class BrightnessSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final ReaderFragment reader;

    public BrightnessSeekListener(ReaderFragment reader) {
        this.reader = reader;
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only changes made by the user apply live; programmatic setProgress calls are ignored
        // here.
        if (fromUser) {
            if (progress > 125) {
                reader.applyBrightness(progress);
            } else {
                reader.applyDimming(progress);
            }
        }
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Applies the final value again on release, using the same 125 split.
     */
    public final void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        if (progress > 125) {
            reader.applyBrightness(progress);
        } else {
            reader.applyDimming(progress);
        }
    }
}
