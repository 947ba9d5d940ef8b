package app.pager.transform;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2.PageTransformer;

/**
 * Scales neighbouring pages down; the page before is pinned under the page read and the next one
 * slides in over it, so only the page within one position of the centre is visible.
 */
public final class ScaleFadeTransformer implements PageTransformer {
    private static final float MIN_SCALE = 0.85f;

    public void transformPage(@NonNull View page, float position) {
        // Pages slide the other way in a left-to-right pager, so the width used below turns with
        // the page's layout direction.
        int pageWidth = page.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? page.getWidth() : -page.getWidth();
        float scaleFactor = -position;

        if (scaleFactor < -1) { // [-Infinity, -1)
            // This page is way off-screen to the left.
            page.setAlpha(0);
        } else if (scaleFactor <= 1) { // [-1, 1]
            // Modify the default slide transition to shrink the page as well
            page.setAlpha(1);

            // Counteract the default slide transition
            if (scaleFactor < 0) {
                // The next page (position 1) is moved on by one more width, so it slides in over
                // the page read at twice the speed.
                page.setTranslationX(pageWidth * scaleFactor);
            } else {
                // The page read and the one before it are pinned in place, under the next page.
                page.setTranslationX(-pageWidth * scaleFactor);
            }
            
            // Scale the page down (between MIN_SCALE and 1)
            float scale = Math.max(MIN_SCALE, 1 - Math.abs(scaleFactor) * 0.15f);
            page.setScaleX(scale);
            page.setScaleY(scale);
        } else { // (1,+Infinity]
            page.setAlpha(0);
        }
    }
}
