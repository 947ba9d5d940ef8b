/*
 * Turns each page like a cube face about its left edge while pinning it to the parent's scroll
 * position instead of letting it slide.
 */
package app.pager.transform;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2.PageTransformer;

public final class CubeOutTransformer implements PageTransformer {
    public void transformPage(@NonNull View page, float position) {
        float scaleFactor = -position;

        float percentage = 1 - Math.abs(scaleFactor);

        page.setCameraDistance(12000);
        page.setTranslationX(((View) page.getParent()).getScrollX() - page.getLeft());
        page.setPivotX(0);
        if (scaleFactor > 0) {
            page.setRotationY(0);
        } else {
            // Pages to the right turn back towards 360 degrees: position 0.5 gives 315 and
            // position 1 gives 270.
            page.setRotationY(180 + (90 * (percentage + 1)));
        }
    }
}
