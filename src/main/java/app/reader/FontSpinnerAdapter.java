/*
 * Spinner adapter that draws each font name in that font's own typeface, looked up by name in the
 * FontManager singleton's font map, with Font.DEFAULT for unknown names. The closed spinner shows
 * white 16sp text, while dropdown rows show 20sp white text on dark grey and the row at
 * selectedPosition on medium grey. Both views throw IllegalStateException when
 * FontManager.instance is still null, so the manager must exist before the spinner is drawn.
 */
package app.reader;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import co.ixtara.reader.R;
import co.ixtara.reader.api.Font;

import java.util.ArrayList;

import app.font.FontManager;

public final class FontSpinnerAdapter extends ArrayAdapter {
    public final Context context;
    public final ArrayList fontNames;
    /**
     * Row to show highlighted in the dropdown; -1, set by the constructor, means no row is
     * highlighted.
     */
    public int selectedPosition;
    public FontSpinnerAdapter(Context context, ArrayList fonts) {
        super(context, android.R.layout.simple_spinner_item, fonts);
        selectedPosition = -1;
        this.context = context;
        this.fontNames = fonts;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // The superclass builds or reuses the TextView and fills in the name, and only the styling
        // is changed here.
        TextView v = (TextView) super.getView(position, convertView, parent);

        FontManager fontManager;
        if ((fontManager = FontManager.instance) != null) {
            var name = (String) fontNames.get(position);
            Font font;
            // A name with no entry in the manager's map falls back to Font.DEFAULT rather than
            // failing.
            if ((font = fontManager.fonts.get(name)) == null) {
                font = Font.DEFAULT;
            }

            v.setTypeface(font.getTypeface());
            v.setTextColor(context.getColor(R.color.fixed_white));
            v.setTextSize(16);

            return v;
        }

        throw new IllegalStateException("FontManager getBanner called before init");
    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Dropdown rows get larger text than the closed spinner and a background that marks the
        // selected row.
        TextView v = (TextView) super.getDropDownView(position, convertView, parent);

        FontManager fontManager;
        if ((fontManager = FontManager.instance) != null) {
            var name = (String) fontNames.get(position);
            Font font;
            if ((font = fontManager.fonts.get(name)) == null) {
                font = Font.DEFAULT;
            }

            v.setTypeface(font.getTypeface());
            v.setTextSize(20);
            v.setTextColor(this.context.getColor(R.color.fixed_white));
            v.setBackgroundColor(this.context.getColor(R.color.fixed_dark_grey));
            if (selectedPosition != -1 && position == selectedPosition) {
                v.setBackgroundColor(context.getColor(R.color.fixed_med_grey));
            }

            v.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            // With a right-to-left layout direction, START resolves to the right edge, so each
            // name is aligned to the right of its row.
            v.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            return v;
        }

        throw new IllegalStateException("FontManager getBanner called before init");
    }
}
