/*
 * Flips from one view to another as a 500 ms view Animation: the view turns half a circle about
 * its vertical axis, and from the halfway point fromView is hidden and toView shown. initialize
 * must run before applyTransformation, as it creates the Camera and sets the centre.
 */
package app.pager.transform;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class FlipAnimation extends Animation {
    public View fromView;
    public View toView;

    public float centerX;
    public float centerY;
    public Camera camera;
    /**
     * True by default; negates the angle so the flip turns the other way.
     */
    public boolean reverse = true;

    public FlipAnimation(View fromView, View toView) {
        this.fromView = fromView;
        this.toView = toView;
        setDuration(500);
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // Integer division, so a width of 101 gives a centre of 50.
        this.centerX = width / 2;
        this.centerY = height / 2;
        this.camera = new Camera();
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        // Math.PI cancels out, leaving interpolatedTime times 180.
        float degrees = (float) (interpolatedTime * Math.PI * 180.0d
                / Math.PI);
        if (interpolatedTime >= 0.5f) {
            // From halfway, 90..180 becomes -90..0, so the new view starts edge-on and turns to
            // face the viewer.
            degrees -= 180f;
            this.fromView.setVisibility(View.GONE);
            this.toView.setVisibility(View.VISIBLE);
        }
        if (this.reverse) {
            degrees = -degrees;
        }
        Matrix matrix = t.getMatrix();
        this.camera.save();
        // Pushes the view back in proportion to the angle, furthest (180) when edge-on.
        this.camera.translate(0.0f, 0.0f, Math.abs(degrees) * 2.0f);
        this.camera.getMatrix(matrix);
        this.camera.rotateY(degrees);
        // This second read replaces the first with translation and rotation combined; restore then
        // clears the Camera for the next frame.
        this.camera.getMatrix(matrix);
        this.camera.restore();
        // Moves the rotation centre from the top-left corner to the middle of the view.
        matrix.preTranslate(-this.centerX, -this.centerY);
        matrix.postTranslate(this.centerX, this.centerY);
    }
}
