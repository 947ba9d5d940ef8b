/*
 * Swings each page in the screen plane about its bottom centre by -18.75 degrees per position, so
 * the page at position 1 leans -18.75 degrees.
 */
package app.pager.transform;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2.PageTransformer;

public final class SwingBottomTransformer implements PageTransformer {
    public void transformPage(@NonNull View page, float position) {
        float width = page.getWidth();
        float height = page.getHeight();
        float rotation = 15.0f * position * -1.25f;
        page.setPivotX(width * 0.5f);
        page.setPivotY(height);
        page.setRotation(rotation);
    }
}
