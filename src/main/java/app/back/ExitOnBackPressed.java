/*
 * Back-press callback, enabled from construction, that finishes the given reader activity instead
 * of performing the default back navigation.
 */
package app.back;

import androidx.activity.OnBackPressedCallback;

import co.ixtara.reader.ReaderActivity;

public final class ExitOnBackPressed extends OnBackPressedCallback {
    public ExitOnBackPressed(ReaderActivity readerActivity) {
        super(true);

        activity = readerActivity;
    }

    public final ReaderActivity activity;

    @Override
    public final void handleOnBackPressed() {
        activity.finish();
    }
}
