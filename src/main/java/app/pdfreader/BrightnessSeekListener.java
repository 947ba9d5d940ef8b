package app.pdfreader;

import android.widget.ProgressBar;
import android.widget.SeekBar;

public final class BrightnessSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final ReaderFragment reader;

    public BrightnessSeekListener(ReaderFragment r) {
        this.reader = r;
    }

    /**
     * Only user drags act here. Above 125 sets the brightness, and 125 or below adjusts the
     * overlay.
     */
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean z) {
        ReaderFragment r = this.reader;
        if (z) {
            if (progress > 125) {
                r.applyBrightness(progress);
            } else {
                r.applyDimming(progress);
            }
        }
    }

    public final void onStartTrackingTouch(SeekBar seekBar1) {
    }

    /**
     * Applies the final value again on release, using the same split at 125.
     */
    public final void onStopTrackingTouch(SeekBar seekBar) {
        ReaderFragment r1 = this.reader;
        int progress = ((ProgressBar) seekBar).getProgress();
        if (progress > 125) {
            r1.applyBrightness(progress);
        } else {
            r1.applyDimming(progress);
        }
    }
}
