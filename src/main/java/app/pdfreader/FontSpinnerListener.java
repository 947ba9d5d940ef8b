/*
 * Applies the font picked in a spinner to the reader. The spinner position becomes a font name,
 * which is looked up in the font manager and pushed to the pager adapter at the current book
 * position. The font and the selected position are then stored on the reader, and the style change
 * is announced.
 */
package app.pdfreader;

import android.view.View;
import android.widget.AdapterView;

import app.font.FontManager;

import co.ixtara.reader.api.Font;

public final class FontSpinnerListener
implements AdapterView.OnItemSelectedListener {

    public final ReaderFragment reader;
    public final FontManager fontManager;

    public FontSpinnerListener(ReaderFragment reader, FontManager fontManager) {
        this.reader = reader;
        this.fontManager = fontManager;
    }

    @Override
    public void onItemSelected(
            AdapterView<?> adapterView, View view, int pos, long id) {
        // Selections are ignored until the reader's fontTouched flag is set.
        if (!reader.fontTouched) {
            return;
        }
        int length = Font.values().length;
        String[] fontNames = new String[length];
        Font[] fonts = Font.values();
        // pos indexes Font.values() in declaration order, so the spinner's items must follow that
        // same order.
        for (int i = 0; i < length; i++) {
            fontNames[i] = fonts[i].getName();
        }
        String selectedItem = fontNames[pos];
        Font font = fontManager.fonts.get(selectedItem);
        // A name with no entry in the font manager falls back to Font.DEFAULT rather than leaving
        // the font unset.
        if (font == null) {
            font = Font.DEFAULT;
        }
        // This is set before applyFont, and PageChangeCallback clears it on the next page
        // selection.
        reader.pendingRefresh = true;
        reader.pagerAdapter.applyFont(reader.bookIndex, font);
        reader.fontFace = font;
        reader.notifyStyleChanged();
        reader.fontAdapter.selectedPosition = pos;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
