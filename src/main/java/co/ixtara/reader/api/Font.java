package co.ixtara.reader.api;

import android.graphics.Typeface;

import app.font.FontManager;

/**
 * The reader's fonts. A font with a file loads it from the library's assets once FontManager has a
 * context; until then, or when the file can't be read, the system default stands in.
 */
public enum Font {
    /**
     * No file, so this font always uses the system default typeface.
     */
    DEFAULT("Default", null, new float[]{1.0f, 1.3f, 1.6f}),
    AREF_RUQAA("Aref Ruqaa", "fonts/ArefRuqaa-Regular.ttf", new float[]{1.1f, 1.4f, 1.7f});

    private final String name;
    private final String file;
    private final float[] lineSpaceMultiplier;
    private Typeface typeface;

    Font(String name, String file, float[] lineSpaceMultiplier) {
        this.name = name;
        this.file = file;
        this.lineSpaceMultiplier = lineSpaceMultiplier;
    }

    public String getName() {
        return name;
    }

    public Typeface getTypeface() {
        // Loaded once per font and kept on the constant for the whole process. A failed load keeps
        // Typeface.DEFAULT and is not retried.
        if (typeface == null && file != null && FontManager.instance != null) {
            try {
                typeface = Typeface.createFromAsset(FontManager.instance.context.getAssets(), file);
            } catch (RuntimeException e) {
                typeface = Typeface.DEFAULT;
            }
        }
        // Still null when the font has no file or FontManager has no instance yet. The next call
        // tries again.
        return typeface == null ? Typeface.DEFAULT : typeface;
    }

    /** The typeface for text that is not Arabic. */
    public Typeface getEnTypeface() {
        return getTypeface();
    }

    public float[] getLineSpaceMultiplier() {
        return lineSpaceMultiplier;
    }
}
