/*
 * Draws the selection magnifier over the page while the host is selecting text. Each draw crops an
 * area around the touch point from the text view's drawing cache, scales it up and paints it
 * inside a frame bitmap placed above the finger. The new crop replaces the host's previous
 * snapshot, which is recycled first. The drawing cache and the static frame bitmap are prepared by
 * TextLongPressHandler before it turns isSelecting on.
 */
package app.pdfreader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

public final class MagnifierView extends View {

    public final ReaderPageFragment host;

    public MagnifierView(ReaderPageFragment host, FragmentActivity activity) {
        super(activity);
        this.host = host;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!host.isSelecting) {
            return;
        }

        if (host.snapshot != null) {
            host.snapshot.recycle();
        }

        View textView = host.textView;
        // A crop of 0.75 times the metrics size, later scaled by 1.33, comes out near the metrics
        // size. For example, 200 by 100 metrics give a 150 by 75 crop that grows to roughly 200 by
        // 100.
        double scale = 0.75;

        // The touch point is taken relative to the text area's left and top, so the crop is
        // centred on it.
        int offsetX = host.touchX - host.metrics.left;
        int offsetY = host.touchY - host.metrics.top;

        int startX = offsetX -
                (int) (host.metrics.width * scale) / 2;
        int startY = offsetY -
                (int) (host.metrics.height * scale) / 2;

        Bitmap source = textView.getDrawingCache();
        Bitmap clipped;

        if (source == null) {
            clipped = null;
        } else {
            int bw = (int) (host.metrics.width * scale);
            int bh = (int) (host.metrics.height * scale);

            int offsetX2 = startX;
            int offsetY2 = startY;

            // keep the captured area inside the drawing cache
            if (offsetY2 + bh > source.getHeight()) {
                // Shifting the crop back rather than shrinking it keeps its size fixed, and a
                // negative result is raised to 0 below.
                offsetY2 -= offsetY2 + bh - source.getHeight();
            }
            if (offsetX2 + bw > source.getWidth()) {
                offsetX2 -= offsetX2 + bw - source.getWidth();
            }
            if (offsetX2 < 0) offsetX2 = 0;
            if (offsetY2 < 0) offsetY2 = 0;

            Matrix scale2 = new Matrix();
            scale2.postScale(1.33F, 1.33F);
            clipped = Bitmap.createBitmap(
                    source, offsetX2, offsetY2, bw, bh, scale2, true);
        }

        host.snapshot = clipped;

        int cx = host.touchX - host.metrics.width / 2;
        // The lens sits two metrics heights above the touch, centred horizontally on it and pulled
        // back inside the root view's width.
        int cy = host.touchY - host.metrics.height * 2;

        if (cx < 0) cx = 0;
        if (cx + host.metrics.width > host.rootView.getWidth()) {
            cx = host.rootView.getWidth() -
                    host.metrics.width;
        }

        // The snapshot is drawn inset inside the frame by metrics.inset on both axes.
        int rx = cx + host.metrics.inset;
        int ry = cy + host.metrics.inset;

        // Without a snapshot only the empty frame is drawn. Otherwise a paint-filled backdrop goes
        // down first, then the snapshot, then the frame on top.
        if (host.snapshot == null) {
            canvas.drawBitmap(
                    ReaderPageFragment.cachedBitmap,
                    cx,
                    cy,
                    host.paint
            );
        } else {
            canvas.drawRect(
                    rx, ry,
                    rx + host.snapshot.getWidth(),
                    ry + host.snapshot.getHeight(),
                    host.paint
            );
            canvas.drawBitmap(
                    host.snapshot, rx, ry, host.paint
            );
            canvas.drawBitmap(
                    ReaderPageFragment.cachedBitmap, cx, cy, host.paint
            );
        }
    }
}
