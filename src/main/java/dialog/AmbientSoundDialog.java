/*
 * Gets the ambient service from ReaderManager when the view is built and switches between two
 * states: download (a button or a progress bar) and the sound list (one row per sound, plus
 * presets). EventBus events, delivered on the main thread while the dialog is registered between
 * onStart and onStop, move it between these states. Progress events update the bar. A failed
 * result shows the status message and returns to the download state. A sounds-loaded event
 * rebuilds the list. Dismissing the dialog while a download runs cancels it.
 */
package dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.notes.DownloadProgressEvent;
import app.notes.DownloadResultEvent;
import co.ixtara.reader.R;
import co.ixtara.reader.api.ReaderManager;
import co.ixtara.reader.service.AmbientSoundService;
import event.SoundsLoadedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The ambient sounds: with no pack on the device it offers the download and shows its progress;
 * with one, it lists the pack's sounds with their pictures and a volume (0 to 10) each, and the
 * two preset buttons. The sounds play in AmbientSoundService.
 */
public class AmbientSoundDialog extends DialogFragment {
    public AmbientSoundService service;
    public TextView status;
    public ProgressBar progress;
    public View downloadButton;
    public LinearLayout soundList;
    public View presets;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ambient_sound_dialog, container, false);
        status = view.findViewById(R.id.ambient_status);
        progress = view.findViewById(R.id.ambient_progress);
        downloadButton = view.findViewById(R.id.ambient_download);
        soundList = view.findViewById(R.id.ambient_sounds);
        presets = view.findViewById(R.id.ambient_presets);
        // The service is fetched only here, so if ReaderManager's binding has not yet completed it
        // stays null for this dialog. The dialog then stays in the download state, and its
        // download button does nothing.
        service = ReaderManager.getInstance().getAmbientSoundService();
        downloadButton.setOnClickListener(v -> {
            if (service == null) return;
            service.downloadPack();
            // Whether the progress bar replaces the button depends on isDownloading already being
            // true when this runs.
            showDownload();
        });
        // Each preset press moves the service to its next preset, then rebuilds every row so the
        // bars show that preset's volumes.
        view.findViewById(R.id.ambient_primary_preset).setOnClickListener(v -> {
            service.nextPrimaryPreset();
            showSounds();
        });
        view.findViewById(R.id.ambient_secondary_preset).setOnClickListener(v -> {
            service.nextSecondaryPreset();
            showSounds();
        });
        if (service != null && service.hasPack()) showSounds();
        else showDownload();
        return view;
    }

    public void showDownload() {
        // With no service, downloading counts as false, so the button shows and the bar stays
        // hidden.
        boolean downloading = service != null && service.isDownloading();
        downloadButton.setVisibility(downloading ? View.GONE : View.VISIBLE);
        progress.setVisibility(downloading ? View.VISIBLE : View.GONE);
    }

    /** One row per sound, its volume bar set from the sound's level. */
    public void showSounds() {
        downloadButton.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        status.setVisibility(View.GONE);
        presets.setVisibility(View.VISIBLE);
        // The old rows are cleared first, so repeated calls (from presets or the loaded event)
        // don't stack duplicate rows.
        soundList.removeAllViews();
        // 48 dp in pixels; at a density of 2.0 each picture is 96 by 96.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        for (String name : service.getSoundNames()) {
            View row = LayoutInflater.from(getContext()).inflate(R.layout.ambient_sound_row, soundList, false);
            ((ImageView) row.findViewById(R.id.ambient_sound_image)).setImageBitmap(service.getBitmap(name, size, size));
            ((TextView) row.findViewById(R.id.ambient_sound_name)).setText(name);
            SeekBar volume = row.findViewById(R.id.ambient_sound_volume);
            volume.setProgress(service.getVolume(name));
            volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                    // Only the user's drags reach the service, so progress set by code is never
                    // written back as a volume.
                    if (fromUser) service.setVolume(value, name);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            soundList.addView(row);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DownloadProgressEvent event) {
        // The bar is made visible on every update, so progress appears even if the dialog was
        // showing the button when the download began.
        progress.setVisibility(View.VISIBLE);
        progress.setProgress(event.percent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DownloadResultEvent event) {
        // A successful result changes nothing here; the list appears once the SoundsLoadedEvent
        // arrives.
        if (event.success) return;
        status.setText(R.string.ambient_download_failed);
        status.setVisibility(View.VISIBLE);
        showDownload();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SoundsLoadedEvent event) {
        // hasPack is checked again, so this event without a pack leaves the download state as it
        // is.
        if (service != null && service.hasPack()) showSounds();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop, so events reach the dialog only
        // while it is started and its views exist.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /** Closing the dialog stops a download under way. */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // cancelDownload is called on the class, and only when this dialog's own service reports a
        // download under way.
        if (service != null && service.isDownloading()) AmbientSoundService.cancelDownload();
    }
}
