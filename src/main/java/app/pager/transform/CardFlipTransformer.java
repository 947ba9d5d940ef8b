/*
 * Makes a ViewPager2 page flip like a card: each page is pinned to the parent's scroll position
 * instead of sliding, shown only within half a position of the centre, shrunk as it leaves and
 * spun about its vertical axis.
 */
package app.pager.transform;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2.PageTransformer;

public final class CardFlipTransformer implements PageTransformer {
    public void transformPage(@NonNull View page, float position) {
        float percentage = 1 - Math.abs(-position);
        page.setCameraDistance(12000);
        if (position < 0.5 && position > -0.5) {
            page.setVisibility(View.VISIBLE);
        } else {
            page.setVisibility(View.INVISIBLE);
        }
        page.setTranslationX(((View) page.getParent()).getScrollX() - page.getLeft());

        // -position == 1 means position -1; there, and at 0, the page keeps full size.
        page.setScaleX(-position == 0 || -position == 1 ? 1 : percentage);
        page.setScaleY(-position == 0 || -position == 1 ? 1 : percentage);

        // Example: position 0.25 gives percentage 0.75 and 315 degrees; position 0 takes the else
        // branch, giving 360, a full turn.
        if (-position > 0) {
            page.setRotationY(-180 * (percentage + 1));
        } else {
            page.setRotationY(180 * (percentage + 1));
        }
    }
}
