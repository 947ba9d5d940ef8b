/*
 * Keeps the user's zoom and pan in one Matrix, with the total scale tracked separately in scale.
 * apply rebuilds the image matrix each time: it fits the drawable into the view and then applies
 * zoom on top. Pinches change zoom through the scale detector, and onTouchEvent adds the pan
 * between move events while the image is zoomed in.
 */
package co.ixtara.reader.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that pinches to zoom (1x to 4x) and drags to pan.
 */
public class TouchImageView extends ImageView {
    public final Matrix zoom = new Matrix();
    public float scale = 1f;
    public float lastX;
    public float lastY;
    public final ScaleGestureDetector scaler;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the total scale rather than the step. At scale 3.5 a gesture of 1.5 would
                // give 5.25, which is capped at 4, so factor is 4 / 3.5 ≈ 1.143 and scale ends at
                // 4. At either limit factor becomes 1 and nothing changes.
                float factor = Math.max(1f, Math.min(4f, scale * detector.getScaleFactor())) / scale;
                scale *= factor;
                // Scaling about the pinch focus keeps the point under the fingers in place.
                zoom.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
    }

    /** Fits the image in the view, then applies the zoom. */
    public void apply() {
        Drawable image = getDrawable();
        if (image == null) {
            return;
        }
        // A fresh matrix each time keeps the fit from compounding on earlier calls; CENTER keeps
        // the aspect ratio and centres the image.
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        matrix.postConcat(zoom);
        // The view uses the image matrix only with ScaleType.MATRIX.
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaler.onTouchEvent(event);
        // Panning only happens when zoomed in and not mid-pinch, and the step is the distance from
        // the previous event's position.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaler.isInProgress() && scale > 1f) {
            zoom.postTranslate(event.getX() - lastX, event.getY() - lastY);
            apply();
        }
        // The position is updated on every event, DOWN included, so the first move of a drag is
        // measured from the touch point.
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
