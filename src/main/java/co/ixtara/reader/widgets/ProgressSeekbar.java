/*
 * Keeps a list of stop point values and an icon, and calls invalidate whenever either changes.
 * onDraw paints the normal seek bar first, then draws the icon at each point's share of the padded
 * track, so the icons sit on top of the track and thumb.
 */
package co.ixtara.reader.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import java.util.ArrayList;

/**
 * The page slider. Stop points (slider values the reader jumped away from) are drawn on the track
 * with the stop point icon.
 */
public class ProgressSeekbar extends SeekBar {
    public final ArrayList<Integer> stopPoints = new ArrayList<>();
    public Drawable stopPointIcon;

    public ProgressSeekbar(Context context) {
        super(context);
    }

    public ProgressSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The points are copied into this view's own list, so later changes to the caller's list show
     * only after another call.
     */
    public void setStopPoints(ArrayList<Integer> points) {
        stopPoints.clear();
        stopPoints.addAll(points);
        invalidate();
    }

    public void setStopPointIcon(int drawableRes) {
        stopPointIcon = getContext().getDrawable(drawableRes);
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no icon nothing extra is drawn; a max of zero or below is skipped too, which also
        // keeps the division further down from dividing by zero.
        if (stopPointIcon == null || getMax() <= 0) {
            return;
        }
        int track = getWidth() - getPaddingLeft() - getPaddingRight();
        // For a 64 px icon in a 40 px high view, size is 40 and top is 0.
        int size = Math.min(getHeight(), Math.max(1, stopPointIcon.getIntrinsicHeight()));
        int top = (getHeight() - size) / 2;
        for (Integer point : stopPoints) {
            if (point == null || point < 0) {
                continue;
            }
            // With a width of 500, padding of 20 on each side (track 460), max 200 and point 50: x
            // = 20 + 460 * 50 / 200 = 135. The multiplication comes first so that the integer
            // division doesn't truncate the share to 0.
            int x = getPaddingLeft() + track * point / getMax();
            stopPointIcon.setBounds(x - size / 2, top, x + size / 2, top + size);
            stopPointIcon.draw(canvas);
        }
    }
}
