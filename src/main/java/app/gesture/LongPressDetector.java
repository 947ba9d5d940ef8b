package app.gesture;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.fragment.app.FragmentActivity;

/**
 * Touch listener that tells a tap from a long press. A finger held still for the long-press time
 * calls onLongPress; when that returns true, the moves that follow go to onDrag and lifting the
 * finger to onRelease. A touch lifted before the long press without moving is a tap. Coordinates
 * are relative to the touched view.
 */
public abstract class LongPressDetector implements View.OnTouchListener {
    public final FragmentActivity activity;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A move farther than this in either axis, in pixels, cancels the long press and the tap.
     */
    public final int touchSlop;
    public int downX;
    public int downY;
    public boolean moved;
    public boolean dragging;
    // A touch that moved or was taken as a long press is no tap any more.
    public final Runnable longPressTask = () -> {
        moved = true;
        dragging = onLongPress(downX, downY);
    };

    public LongPressDetector(FragmentActivity activity) {
        this.activity = activity;
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    public abstract boolean onLongPress(int x, int y);

    public void onTap(int x, int y) {
    }

    public void onDrag(int x, int y) {
    }

    public void onRelease(int x, int y) {
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                moved = false;
                dragging = false;
                // Fires after the system long-press timeout unless a move or lift removes it
                // first.
                handler.postDelayed(longPressTask, ViewConfiguration.getLongPressTimeout());
                // Consuming the down is what makes the view deliver the rest of the gesture here.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Once dragging, the slop check no longer applies; every move is a drag.
                if (dragging) {
                    onDrag(x, y);
                } else if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) {
                    moved = true;
                    handler.removeCallbacks(longPressTask);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Removing the task keeps a pending long press from firing after the finger is up.
                handler.removeCallbacks(longPressTask);
                if (dragging) {
                    dragging = false;
                    onRelease(x, y);
                } else if (!moved && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    onTap(x, y);
                }
                return true;
            default:
                // Other actions, such as extra pointers, are left to the view.
                return false;
        }
    }
}
