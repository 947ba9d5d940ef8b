/*
 * Defines the four reader themes, each fixing a foreground, a lighter foreground, a background
 * color, a plain and a bordered background drawable, and an accent color. Callers pick a theme and
 * read its values through the getters. Like any enum, it serializes by constant name, so renaming
 * a constant breaks values saved earlier, while reordering them does not.
 */
package co.ixtara.reader.api;

import co.ixtara.reader.R;

import java.io.Serializable;

/**
 * Defines the color sets of the reader themes
 */
public enum ReaderColors implements Serializable {
    LIGHT(0xff111111,    // foreground color
        0xffa0a0a0,      // light foreground color
        0xffffffff,      // background color
        R.drawable.light_background,
        R.drawable.light_background_boarder,
        0xffd70036       // accent color
    ),

    BROWN(0xff50443b,       // foreground color
        0xff8a7565,             // light foreground color
        0xffecddc1,             // background color
        R.drawable.brown_background,
        R.drawable.brown_background_boarder,
        0xffa64730       // accent color
    ),

    DARK(0xffcccccc,             // foreground color
        0xffa0a0a0,              // light foreground color
        0xff262626,              // background color
        R.drawable.dark_background,
        R.drawable.dark_background_boarder,
        0xffff979a  // accent color
    ),

    GREEN(0xff1b2923,       // foreground color
        0xffa0a0a0,             // light foreground color
        0xffc7e8ce,             // background color
        R.drawable.green_background,
        R.drawable.green_background_boarder,
        0xff008b1e  // accent color
    );

    private final int mForegroundColor;
    private final int mBackgroundDrawable;
    private final int mBackgroundColor;
    private final int mAccentColor;
    private final int mForegroundLightColor;
    private final int mBackgroundBoarderDrawable;

    /**
     * The parameter order differs from the field order. Arguments go foreground, light foreground,
     * background color, plain drawable, bordered drawable, accent, so swapping the two drawables
     * silently flips getBackgroundDrawable's choice.
     */
    ReaderColors(
        int foregroundColor,
        int foregroundLightColor,
        int backgroundColor,
        int backgroundDrawable,
        int backgroundBoarderDrawable,
        int accentColor
    ) {
        mForegroundColor = foregroundColor;
        mBackgroundDrawable = backgroundDrawable;
        mBackgroundBoarderDrawable = backgroundBoarderDrawable;
        mBackgroundColor = backgroundColor;
        mForegroundLightColor = foregroundLightColor;
        mAccentColor = accentColor;
    }

    public int getForegroundColor() {
        return mForegroundColor;
    }

    /**
     * Returns a drawable resource id, not a color. true selects the bordered variant, for example
     * R.drawable.dark_background_boarder for DARK.
     */
    public int getBackgroundDrawable(boolean addBoarder) {
        return addBoarder ? mBackgroundBoarderDrawable : mBackgroundDrawable;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * LIGHT, DARK and GREEN share the same light foreground value. Only BROWN uses a different
     * one.
     */
    public int getForegroundLightColor() {
        return mForegroundLightColor;
    }

    public int getAccentColor() {
        return mAccentColor;
    }
}
