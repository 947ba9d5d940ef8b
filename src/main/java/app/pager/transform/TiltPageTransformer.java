/*
 * Tilts pages as if fanned from a point far below the pager: a page within one position of the
 * centre is held in place, rotated up to 20 degrees and faded to no less than minAlpha, while
 * pages further out get rotation 0 and alpha 0.
 */
package app.pager.transform;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2.PageTransformer;

public final class TiltPageTransformer implements PageTransformer {
    public final float minAlpha;
    public final float pivotYFactor;

    public TiltPageTransformer() {
        // tan(80°)/2 is about 2.84, so the pivot sits roughly 2.84 page widths below the bottom
        // edge.
        pivotYFactor = (float) Math.tan(Math.toRadians(80)) / 2;
        minAlpha = 0.7f;
    }

    @Override
    public void transformPage(@NonNull View page, float position) {
        int pageWidth = page.getWidth();
        int pageHeight = page.getHeight();
        float scaleFactor = -position;

        page.setPivotX(pageWidth / 2.0f);
        page.setPivotY(pageHeight + (pageWidth * pivotYFactor));

        if (scaleFactor < -1) { // [-Infinity, -1)
            page.setRotation(0);
            page.setAlpha(0);
        } else if (scaleFactor <= 1) { // [-1, 1]
            // Equals position times width, cancelling the default slide so the page only turns
            // about the pivot.
            page.setTranslationX(-scaleFactor * pageWidth);
            page.setRotation(scaleFactor * 20);
            // Example: position 0.6 gives 0.8; at position 1 the 0.667 is raised to 0.7.
            page.setAlpha(Math.max(minAlpha, 1 - (Math.abs(scaleFactor) / 3)));
        } else { // (1, +Infinity]
            page.setRotation(0);
            page.setAlpha(0);
        }
    }
}
