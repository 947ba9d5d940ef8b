/*
 * Turns each page about its vertical axis by -45 degrees per position, hinged on the right edge
 * for pages to the right and on the left edge otherwise.
 */
package app.pager.transform;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2.PageTransformer;

public final class RotateYEdgeTransformer implements PageTransformer {
    public void transformPage(@NonNull View page, float position) {
        float pivotX = position > 0 ? page.getWidth() : 0;
        page.setPivotX(pivotX);
        page.setPivotY(page.getHeight() * 0.5f);
        page.setRotationY(position * -45);
    }
}
