package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import co.ixtara.reader.R;

import player.ReaderSettings;

/**
 * Picks the audio player's skip time (ReaderSettings.seekInterval, in milliseconds). The player
 * labels its skip buttons with the first two digits, so each choice has two digits of seconds.
 */
public class SkipTimeDialog extends DialogFragment {
    private static final int[] SECONDS = {10, 15, 30, 60};

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ReaderSettings settings = ReaderSettings.getInstance(requireContext());
        String[] labels = new String[SECONDS.length];
        // A stored interval that matches no choice keeps -1, and no row is checked. The default
        // 15000 checks row 1.
        int checked = -1;
        for (int i = 0; i < SECONDS.length; i++) {
            labels[i] = SECONDS[i] + " " + getString(R.string.seconds);
            if (SECONDS[i] * 1000 == settings.seekInterval) {
                checked = i;
            }
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.skip_time)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    // Saved in milliseconds: choosing 30 seconds stores 30000.
                    settings.setSeekInterval(SECONDS[which] * 1000);
                    dismiss();
                })
                .create();
    }
}
