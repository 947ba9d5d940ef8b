package app.paged;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import pdf.PageAdapter;

/**
 * Stand-in for the outside PDF viewer library's page view (MuPDF's ReaderView). It shows the
 * adapter's view for one page index at a time. A horizontal fling moves to the neighbouring index
 * (a swipe to the left to the next one), a single tap calls onTapMainDocArea and a drag calls
 * onDocMotion. scrollToPage ignores an index out of range; otherwise it calls onPageChanged, even
 * for the page already shown.
 */
public class PagedView extends FrameLayout {
    private final GestureDetector gestures;
    private PageAdapter adapter;
    private int current;

    public PagedView(Context context) {
        super(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onTapMainDocArea();
                return true;
            }

            // A drag only reports motion here and the page does not pan; nor is there any pinch
            // zoom, unlike the real view, which pans and scales pages.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                onDocMotion();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    scrollToPage(velocityX < 0 ? current + 1 : current - 1);
                }
                return true;
            }
        });
    }

    public void setAdapter(PageAdapter adapter) {
        this.adapter = adapter;
        current = 0;
        resetPage();
    }

    public void scrollToPage(int index) {
        if (adapter == null || index < 0 || index >= adapter.getCount()) {
            return;
        }
        current = index;
        onPageChanged(index);
        resetPage();
    }

    /** Lays the shown page out anew, without any highlight. */
    public void resetPage() {
        removeAllViews();
        if (adapter != null && current < adapter.getCount()) {
            addView(adapter.getView(current, null, this));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }

    public void onPageChanged(int index) {
    }

    public void onTapMainDocArea() {
    }

    public void onDocMotion() {
    }
}
