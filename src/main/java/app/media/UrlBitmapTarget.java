/*
 * Picasso target that stores a loaded bitmap in slot 0 of an array shared with the caller. The
 * failure and prepare callbacks leave the slot unchanged.
 */
package app.media;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public final class UrlBitmapTarget implements Target {
    /**
     * Owned by the caller and needs at least one element.
     */
    public final Bitmap[] bitmaps;

    public UrlBitmapTarget(Bitmap[] bitmaps) {
        this.bitmaps = bitmaps;
    }

    @Override
    public final void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
        bitmaps[0] = bitmap;
    }

    @Override
    public final void onBitmapFailed(Exception e, Drawable drawable) {
    }

    @Override
    public final void onPrepareLoad(Drawable drawable) {
    }
}
