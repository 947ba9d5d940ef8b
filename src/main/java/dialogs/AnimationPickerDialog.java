package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import co.ixtara.reader.R;

import java.util.function.IntConsumer;

import player.ReaderSettings;

/**
 * Lists the page-turn animations, row i being TransformerFactory type i (0 is the plain slide),
 * with the current one checked. A tap hands the type to onTypeSelected and closes the dialog.
 */
public class AnimationPickerDialog extends DialogFragment {
    public IntConsumer onTypeSelected;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The stored type is used as the checked row, so the rows of page_animations must stay in
        // TransformerFactory type order.
        int current = ReaderSettings.getInstance(requireContext()).pageTransition;
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.page_animation)
                .setSingleChoiceItems(R.array.page_animations, current, (dialog, type) -> {
                    if (onTypeSelected != null) {
                        onTypeSelected.accept(type);
                    }
                    // The dialog closes on every tap, even without a handler. The type is not
                    // saved here.
                    dismiss();
                })
                .create();
    }
}
