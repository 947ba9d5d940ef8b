/*
 * Installs a page transformer on a ViewPager2 chosen by a numeric index, creating a fresh instance
 * on each call. Indices 1 to 10 each pick one transformer of this package; any other index,
 * including 0 and negatives, passes null, leaving the pager with no transformer.
 */
package app.pager.transform;

import androidx.viewpager2.widget.ViewPager2;

public abstract class TransformerFactory {
    public static void setTransformer(int transformerIndex, ViewPager2 viewPager) {
        switch (transformerIndex) {
            case 1:
                viewPager.setPageTransformer(new ScaleFadeTransformer());
                break;

            case 2:
                viewPager.setPageTransformer(new ShrinkFadeTransformer());
                break;

            case 3:
                viewPager.setPageTransformer(new RotateYTransformer());
                break;

            case 4:
                viewPager.setPageTransformer(new OverlapScaleTransformer());
                break;

            case 5:
                viewPager.setPageTransformer(new TiltPageTransformer());
                break;

            case 6:
                viewPager.setPageTransformer(new RotateYEdgeTransformer());
                break;
            case 7:
                viewPager.setPageTransformer(new CardFlipTransformer());
                break;
            case 8:
                viewPager.setPageTransformer(new SwingTopTransformer());
                break;
            case 9:
                viewPager.setPageTransformer(new SwingBottomTransformer());
                break;
            case 10:
                viewPager.setPageTransformer(new CubeOutTransformer());
                break;
            // Also catches indices above 10, so an out-of-range stored setting falls back without
            // failing.
            default:
                viewPager.setPageTransformer(null);
        }
    }
}
