package app.font;

import android.content.Context;

import co.ixtara.reader.api.Font;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the context that fonts load their files with, and the fonts by display name.
 */
public final class FontManager {
    public static FontManager instance;

    public final Context context;
    /**
     * Keeps Font.values() order. A font with a name already present replaces the earlier one.
     */
    public final Map<String, Font> fonts = new LinkedHashMap<>();

    public FontManager(Context context) {
        // The application context is kept so the static instance does not hold an activity.
        this.context = context.getApplicationContext();
        for (Font font : Font.values()) {
            fonts.put(font.getName(), font);
        }
    }
}
