package dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.pdfreader.TimerDialogListener;
import co.ixtara.reader.R;

/**
 * The audio player's sleep timer choices. The listener gets the option PlayerFragment applies:
 * 1 to 4 for 8, 15, 30 and 60 minutes, 5 for the end of the chapter, 0 to cancel the timer.
 */
public class TimerDialogFragment extends DialogFragment {
    private static final int[] LABELS = {R.string.eight_minutes, R.string.fifteen_minutes,
            R.string.thirty_minutes, R.string.sixty_minutes, R.string.end_of_chapter, R.string.cancel};
    /**
     * OPTIONS[i] is what row i of LABELS sends, so both arrays must keep the same length and
     * order. The listener gets the option, never the row index.
     */
    private static final int[] OPTIONS = {1, 2, 3, 4, 5, 0};

    public TimerDialogListener listener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] labels = new String[LABELS.length];
        for (int i = 0; i < LABELS.length; i++) {
            labels[i] = getString(LABELS[i]);
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.timer)
                .setItems(labels, (dialog, which) -> {
                    // With no listener set, a tap only closes the dialog and the timer is left as
                    // it was.
                    if (listener != null) listener.onOptionSelected(OPTIONS[which]);
                })
                .create();
    }
}
