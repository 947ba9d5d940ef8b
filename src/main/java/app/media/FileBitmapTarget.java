package app.media;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Same as UrlBitmapTarget: stores the loaded bitmap in slot 0 of the shared array; failures leave
 * it unchanged.
 */
public final class FileBitmapTarget implements Target {
    /**
     * Shared with the caller, who reads slot 0 after loading; it needs at least one element.
     */
    public final Bitmap[] bitmaps;

    public FileBitmapTarget(Bitmap[] bitmaps) {
        this.bitmaps = bitmaps;
    }

    @Override
    public final void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
        // A later load overwrites the slot, so the last result wins.
        bitmaps[0] = bitmap;
    }

    @Override
    public final void onBitmapFailed(Exception e, Drawable drawable) {
    }

    @Override
    public final void onPrepareLoad(Drawable drawable) {
    }
}
