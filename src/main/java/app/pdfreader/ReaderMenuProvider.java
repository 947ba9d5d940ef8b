package app.pdfreader;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.core.view.MenuProvider;

import co.ixtara.reader.R;

public final class ReaderMenuProvider implements MenuProvider {
    public final ReaderFragment reader;

    public ReaderMenuProvider(ReaderFragment readerFragment) {
        this.reader = readerFragment;
    }

    /**
     * setupMenu runs after inflation so the menu items already exist.
     */
    public final void onCreateMenu(Menu menu, MenuInflater menuInflater) {
        MenuInflater countDownMenuInflater = menuInflater;
        countDownMenuInflater.inflate(R.menu.epub_reader_menu_2, menu);
        this.reader.setupMenu(menu);
    }

    public final boolean onMenuItemSelected(MenuItem menuItem) {
        ReaderFragment countDown = this.reader;
        boolean handled = false;
        // Records the last-opened time in whole seconds before setting the result and finishing.
        if (menuItem.getItemId() == 16908332) {
            handled = true;
            if (countDown.readerListener != null)
                countDown.readerListener.onUpdateLastOpened(System.currentTimeMillis() / 1000);
            // The fragment may be detached, so the activity calls are guarded.
            if (countDown.getActivity() != null) {
                countDown.getActivity().setResult(-1);
                countDown.getActivity().finish();
            }
        } else if (menuItem.getItemId() == R.id.ab_font_settings) {
            // Toggles the settings panel. Opening it refreshes its controls and cancels any
            // pending auto-hide.
            if (countDown.settingsDialog.getVisibility() == View.VISIBLE) {
                countDown.settingsDialog.setVisibility(View.INVISIBLE);
            } else {
                countDown.settingsDialog.setVisibility(View.VISIBLE);
                countDown.refreshSettingsPanel();
                if (countDown.readerChrome != null) {
                    countDown.readerChrome.handler.removeCallbacks(countDown.readerChrome.hideTask);
                }
            }

            // The other panels are hidden either way, so at most the settings panel stays shown.
            countDown.volumeView.setVisibility(View.INVISIBLE);
            countDown.speedPanel.setVisibility(View.INVISIBLE);
            countDown.moreMenu.setVisibility(View.INVISIBLE);
        }
        // Only the first item reports handled. The settings item returns false.
        return handled;
    }
}
