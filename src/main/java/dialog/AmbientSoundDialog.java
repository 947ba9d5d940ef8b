package dialog;

import androidx.fragment.app.DialogFragment;

/**
 * The ambient sounds dialog.
 */
public class AmbientSoundDialog extends DialogFragment {
}
