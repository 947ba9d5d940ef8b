/*
 * Links the inverted page slider to book offsets. While the thumb moves, the page info shows the
 * offset under it. Touch start cancels the chrome's scheduled hide and remembers the progress.
 * Release jumps the reader to the offset, snapping to a nearby stop point if one is close.
 */
package app.pdfreader;

import android.widget.SeekBar;

public final class PageSeekListener
implements SeekBar.OnSeekBarChangeListener {

    public final ReaderFragment reader;

    public PageSeekListener(ReaderFragment reader) {
        this.reader = reader;
    }

    @Override
    public void onProgressChanged(
            SeekBar seekBar, int value, boolean fromUser) {
        if (reader.fileInfo == null) {
            return;
        }
        int pos;
        // Slider values run opposite to the book, and both ends are pinned: 100 maps to 0 percent
        // and 0 to 99 percent. For example, value 40 with a length of 2000 gives 59 percent, so
        // the offset is round(0.59 * 2000) = 1180.
        if (value == 100) {
            pos = 0;
        } else if (value == 0) {
            pos = 99;
        } else {
            pos = 99 - value;
        }
        pos = Math.round(pos / 100F * reader.fileInfo.length);
        reader.updatePageInfo(pos);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (reader.readerChrome != null) {
            reader.readerChrome.handler.removeCallbacks(reader.readerChrome.hideTask);
        }
        reader.lastProgress = seekBar.getProgress();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (reader.pagerAdapter == null
                || reader.fileInfo == null
                || reader.pager == null) {
            return;
        }
        // Release uses max minus progress instead, without the end pinning. For example, max 100,
        // progress 40 and length 2000 give offset 1200.
        int offset = Math.round(
                (reader.pageSlider.getMax() - reader.pageSlider.getProgress()) / 100F
                        * reader.fileInfo.length);
        // snap to a remembered position close to where the thumb was released
        for (int i = 0; i < reader.stopPoints.size(); i++) {
            // Each stop point within 5 units of the thumb replaces the offset, moves the thumb
            // onto it and is consumed. Because the thumb moves, later entries are compared against
            // the new progress.
            if (Math.abs(reader.stopPoints.get(i)
                            - reader.pageSlider.getProgress()) < 5) {
                offset = Math.round(
                        (reader.pageSlider.getMax()
                                - reader.stopPoints.get(i))
                                / 100F
                                * reader.fileInfo.length);
                reader.pageSlider.setProgress(reader.stopPoints.get(i));
                // Removing by value shifts later entries down, so i steps back to check the one
                // moved into its place.
                reader.stopPoints.remove(reader.stopPoints.get(i));
                i--;
            }
        }
        reader.goToOffset(offset, true);
    }
}
