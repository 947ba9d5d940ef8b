/*
 * Turns each page about its vertical axis by 30 degrees per position, so position 0.5 gives 15
 * degrees.
 */
package app.pager.transform;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2.PageTransformer;

public final class RotateYTransformer implements PageTransformer {
    public void transformPage(@NonNull View page, float position) {
        float rotation = 30.0f * position;
        page.setRotationY(rotation);
    }
}
