/*
 * Swings each page in the screen plane about its top centre by 15 degrees per position;
 * translation is reset to 0 so pages keep the default slide.
 */
package app.pager.transform;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2.PageTransformer;

public final class SwingTopTransformer implements PageTransformer {
    public void transformPage(@NonNull View page, float position) {
        float width = page.getWidth();
        float rotation = 15.0f * position;
        page.setPivotX(width * 0.5f);
        page.setPivotY(0f);
        page.setTranslationX(0f);
        page.setRotation(rotation);
    }

}
