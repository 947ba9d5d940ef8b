/*
 * Holds what SpanBuilder sizes book images with: the activity for resources, a maximum width, two
 * thirds of the given height (1200 becomes 800), the book archive path and screen density.
 */
package app.pagination;

import androidx.fragment.app.FragmentActivity;

public final class PageLayoutConfig {
    public final FragmentActivity activity;
    public final int width;
    public final int height;
    public final String bookPath;
    public final float density;

    public PageLayoutConfig(
            FragmentActivity activity,
            int width,
            int height,
            String bookPath
    ) {
        this.activity = activity;
        this.width = width;
        this.height = (int) (height / 1.5);
        this.bookPath = bookPath;
        density = activity.getResources().getDisplayMetrics().density;

    }
}
