package app.pager.transform;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2.PageTransformer;

public final class ShrinkFadeTransformer implements PageTransformer {
    public void transformPage(@NonNull View page, float position) {
        int pageWidth = page.getWidth();
        float scaleFactor = -position;

        if (scaleFactor < -1) { // [-Infinity, -1)
            // This page is way off-screen to the left.
            page.setAlpha(0);
        } else if (scaleFactor <= 0) { // [-1, 0]
            // Use the default slide transition when moving to the left page
            page.setAlpha(1);
            // These resets are needed because views are reused and may still carry the shrink from
            // an earlier position.
            page.setTranslationX(0);
            page.setScaleX(1);
            page.setScaleY(1);
        } else if (scaleFactor <= 1) { // (0,1]
            // Shown again, as a reused page may still carry the alpha 0 of an off-screen position.
            page.setAlpha(1);
            // Counteract the default slide transition
            page.setTranslationX(pageWidth * -scaleFactor);

            // The scale falls linearly from 1 at the centre to 0.5 at one position away.
            page.setScaleX(0.5f + (1 - Math.abs(scaleFactor)) * 0.5f);
            page.setScaleY(0.5f + (1 - Math.abs(scaleFactor)) * 0.5f);
        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            page.setAlpha(0);
        }
    }
}
