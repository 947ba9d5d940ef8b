package player;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.ixtara.reader.R;
import co.ixtara.reader.api.ReaderColors;
import co.ixtara.reader.api.ReaderManager;
import co.ixtara.reader.service.AudioPlayerService;

import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * The bar at the bottom of the host app's screen that keeps an audio book playing after the reader
 * closes: cover, title, play/pause and close. There is one, shared by every book.
 */
public final class MiniPlayer {
    public static MiniPlayer instance;

    /** The activity the bar is attached to. */
    public Context context;
    public View view;
    public String cover;
    public String title;
    /** The reader's colours when the bar was made. */
    public ReaderColors style;
    public AudioPlayerService audioSyncService;
    public int bottomMargin;
    public MiniPlayerListener listener;

    /**
     * @param margin in pixels; -1 means none was set
     */
    public void setBottomMargin(int margin) {
        // Any negative margin, not only -1, becomes 0.
        bottomMargin = margin < 0 ? 0 : margin;
    }

    /**
     * The service the bar controls. It may have been bound only after the bar was built.
     */
    public AudioPlayerService service() {
        // Once found, the service is kept. While it is null, each call asks ReaderManager again.
        if (audioSyncService == null) audioSyncService = ReaderManager.getInstance().getAudioSyncService();
        return audioSyncService;
    }

    /**
     * Fills the bar's views from the fields and wires its buttons.
     */
    public void bind() {
        // Binding before a view is set does nothing.
        if (view == null) return;
        TextView titleView = view.findViewById(R.id.mini_player_title);
        ImageView coverView = view.findViewById(R.id.mini_player_cover);
        titleView.setText(title);
        // The "http" prefix also covers https. A local path loads only if the file exists;
        // otherwise the cover view is left as it was.
        if (cover != null && !cover.isEmpty()) {
            if (cover.startsWith("http")) Picasso.get().load(cover).into(coverView);
            else if (new File(cover).exists()) Picasso.get().load(new File(cover)).into(coverView);
        }
        // Each bind sets the listeners again; a set replaces the old one, so repeated binds never
        // stack clicks.
        view.setOnClickListener(v -> {
            if (listener != null) listener.onClick();
        });
        view.findViewById(R.id.mini_player_play).setOnClickListener(v -> {
            AudioPlayerService service = service();
            if (service != null) service.togglePlayPause();
        });
        view.findViewById(R.id.mini_player_close).setOnClickListener(v -> {
            // The listener stops the audio (NotificationHelper.cancelNotification).
            AudioPlayerService service = service();
            // The bar leaves its parent before the listener runs. onClose gets position 0 when no
            // service is bound.
            if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
            if (listener != null) listener.onClose(service == null ? 0 : service.getPosition());
        });
        updatePlayPause();
    }

    public void updatePlayPause() {
        if (view == null) return;
        AudioPlayerService service = service();
        ImageView play = view.findViewById(R.id.mini_player_play);
        // Shows pause only while the service plays; with no service it shows play.
        play.setImageResource(service != null && service.isPlaying() ? R.drawable.icon_pause : R.drawable.ic_play);
    }
}
