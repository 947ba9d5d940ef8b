/*
 * Supplies the reader's action bar menu: it inflates the menu, lets the reader fragment adjust it,
 * and handles the home and font-settings items through the fragment's fields.
 */
package app.pdfreader;

import android.app.Activity;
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

    public final void onCreateMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.epub_reader_menu_2, menu);
        this.reader.setupMenu(menu);
    }

    public final boolean onMenuItemSelected(MenuItem menuItem) {
        boolean handled = false;
        if (menuItem.getItemId() == android.R.id.home) {
            handled = true;
            if (reader.readerListener != null)
                reader.readerListener.onUpdateLastOpened(System.currentTimeMillis() / 1000);
            if (reader.getActivity() != null) {
                reader.getActivity().setResult(Activity.RESULT_OK);
                reader.getActivity().finish();
            }
        } else if (menuItem.getItemId() == R.id.ab_font_settings) {
            if (reader.settingsDialog.getVisibility() == View.VISIBLE) {
                reader.settingsDialog.setVisibility(View.INVISIBLE);
            } else {
                reader.settingsDialog.setVisibility(View.VISIBLE);
                reader.refreshSettingsPanel();
                if (reader.readerChrome != null) {
                    // Opening the panel removes any pending hideTask callback from the chrome's
                    // handler.
                    reader.readerChrome.handler.removeCallbacks(reader.readerChrome.hideTask);
                }
            }

            // In both cases the volume, speed and more panels are hidden, so only the settings
            // panel can remain shown.
            reader.volumeView.setVisibility(View.INVISIBLE);
            reader.speedPanel.setVisibility(View.INVISIBLE);
            reader.moreMenu.setVisibility(View.INVISIBLE);
        }
        // Only the home item returns true; the font-settings branch returns false.
        return handled;
    }
}
