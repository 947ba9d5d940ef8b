/*
 * Shrinks pages towards MIN_SCALE as they move away from the centre, for pages at position -1 and
 * beyond to the right; pages further left are left untouched.
 */
package app.pager.transform;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2.PageTransformer;

public final class OverlapScaleTransformer implements PageTransformer {
    private static final float MIN_SCALE = 0.85f;

    @Override
    public void transformPage(@NonNull View page, float position) {
        int pageWidth = page.getWidth();
        int pageHeight = page.getHeight();
        float scaleFactor = -position;

        if (scaleFactor <= 1) { // (-Infinity, 1]

            // Falls by one per position and is clamped at 0.85 from position ±0.15 on.
            float scale = Math.max(MIN_SCALE, 1 - Math.abs(scaleFactor));
            float vertMargin = pageHeight * (1 - scale) / 2;
            float horzMargin = pageWidth * (1 - scale) / 2;
            // Example: a 1000 by 2000 page at scale 0.85 gives horzMargin 75 and vertMargin 150,
            // so either branch yields translation 0.
            if (scaleFactor < 0) {
                page.setTranslationX(horzMargin - vertMargin / 2);
            } else {
                page.setTranslationX(-horzMargin + vertMargin / 2);
            }
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
