package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import co.ixtara.reader.R;

import player.ReaderSettings;

/**
 * Picks how the reader shows the position (ReaderSettings.progressMode): row i is mode i, 0 the
 * page number and 1 the percentage read. The choice is saved at once.
 */
public class PageNumberDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ReaderSettings settings = ReaderSettings.getInstance(requireContext());
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.page_number)
                .setSingleChoiceItems(R.array.progress_modes, settings.progressMode, (dialog, mode) -> {
                    // The row index is saved as the mode itself, so progress_modes must keep the
                    // page number first and the percentage second.
                    settings.setProgressMode(mode);
                    dismiss();
                })
                .create();
    }
}
