/*
 * Holds five reader settings as plain ints and turns the theme and font into enum values only when
 * they are read. Every field is final and set once in the constructor, so a style never changes
 * after it is built.
 */
package co.ixtara.reader.api;

import java.io.Serializable;

/**
 * The reader's look: font size, colour theme (a ReaderColors ordinal), justification (0 or 1),
 * line spacing (0 to 2) and font (a Font ordinal).
 */
public class ReaderStyle implements Serializable {
    /**
     * The default style: size 18, light theme, justified, the middle line spacing (1 of 0 to 2)
     * and the default font.
     */
    public static final ReaderStyle LIGHT = new ReaderStyle(18, ReaderColors.LIGHT.ordinal(), 1, 1, Font.DEFAULT.ordinal());

    private final int fontSize;
    private final int colorTheme;
    private final int justified;
    private final int lineSpacing;
    private final int font;

    public ReaderStyle(int fontSize, int colorTheme, int justified, int lineSpacing, int font) {
        this.fontSize = fontSize;
        this.colorTheme = colorTheme;
        this.justified = justified;
        this.lineSpacing = lineSpacing;
        this.font = font;
    }

    public int getFontSize() {
        return fontSize;
    }

    public ReaderColors getColorTheme() {
        // The stored number indexes values() directly, so it must be an ordinal of the current
        // enum order; anything outside that range throws ArrayIndexOutOfBoundsException.
        return ReaderColors.values()[colorTheme];
    }

    public boolean isJustified() {
        // Any value other than 1, not just 0, reads as not justified.
        return justified == 1;
    }

    public int getLineSpacing() {
        return lineSpacing;
    }

    public Font getFont() {
        return Font.values()[font];
    }
}
