/*
 * Shows one image in a dialog, loaded off the main thread from the path and source given in the
 * fragment arguments. onCreateView hides the root and starts a TaskRunner. Its background step
 * calls loadImage, and its result step either shows the bitmap or shows an error toast and
 * dismisses the dialog.
 */
package app.pdfreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.reader.index.ZipBookReader;

import co.ixtara.reader.R;
import co.ixtara.reader.widgets.TouchImageView;

import java.net.URL;

import player.TaskRunner;

public class ImagePreviewFragment extends DialogFragment {

    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_view_image, container, false);
        assert root != null;
        // Kept invisible until the load finishes, so an empty frame is not shown.
        root.setVisibility(View.INVISIBLE);
        TouchImageView imageView = root.findViewById(R.id.view_image_touchImageView);
        root.findViewById(R.id.view_image_closeButton).setOnClickListener((view) -> {
            getDialog().dismiss();
        });
        String path = getArguments().getString("extra_image_path");
        String source = getArguments().getString("extra_image_text_source");
        new TaskRunner().execute(() -> {
            return this.loadImage(path, source);
        }, (bitmap) -> {
            // The result can arrive after the fragment is detached, and then views and getActivity
            // are not touched.
            if (!isAdded()) return;
            root.setVisibility(View.VISIBLE);
            if (bitmap == null) {
                Toast.makeText(getActivity(), this.getString(R.string.error_loading_image), Toast.LENGTH_SHORT).show();
                getDialog().dismiss();
            } else {
                imageView.setImageBitmap(bitmap);
            }
        });
        return root;
    }

    /**
     * Runs on the background thread. Paths starting with "http" are fetched over the network, and
     * any other path is read from the book archive named by source. Any exception gives null,
     * which the caller treats as a failed load.
     */
    public final Bitmap loadImage(String path, String source) {
        if (path == null) {
            return null;
        }
        try {
            // Local images come from the book archive, scaled to twice the screen size
            if (!path.startsWith("http")) {
                Point point = new Point();
                WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getSize(point);
                // For example, on a 1080x1920 screen the requested bounds are 2160x3840.
                return ZipBookReader.loadImage(source, path, point.x * 2, point.y * 2);
            }
        } catch (Exception e) {
            return null;
        }
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(new URL(path).openConnection().getInputStream());
        } catch (Exception e) {
            return null;

        }
        if (bitmap != null) {
            return bitmap;
        }
        return null;
    }
}
