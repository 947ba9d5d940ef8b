/*
 * Holds the reader's settings as public fields, loaded from the private "reader_settings"
 * preferences when an instance is built. Each setter updates its field and writes the same key, so
 * an instance built afterwards reads the new value. Instances are not shared: one made before a
 * change keeps its old field values.
 */
package player;

import android.content.Context;
import android.content.SharedPreferences;

import co.ixtara.reader.api.ReaderColors;

/**
 * The reader's settings, kept in shared preferences: each setter saves its value at once, and a
 * new instance reads them back.
 */
public final class ReaderSettings {
    private final SharedPreferences preferences;
    public ReaderColors style;
    /** The audio skip time, in milliseconds. */
    public int seekInterval;
    public boolean justified;
    public boolean volumeKeysEnabled;
    public boolean keepScreenOn;
    public boolean progressEnabled;
    /** How the page position is shown (PageNumberDialog's choice). */
    public int progressMode;
    /** The page-turn animation, a TransformerFactory type. */
    public int pageTransition;
    public boolean verticalScroll;

    public ReaderSettings(Context context) {
        preferences = context.getSharedPreferences("reader_settings", Context.MODE_PRIVATE);
        // The colour scheme is stored as its enum ordinal, LIGHT by default; the saved number is
        // an index into the enum's constant order.
        style = ReaderColors.values()[preferences.getInt("style", ReaderColors.LIGHT.ordinal())];
        // The default of 15000 ms is 15 seconds, one of SkipTimeDialog's choices.
        seekInterval = preferences.getInt("seekInterval", 15000);
        justified = preferences.getBoolean("justified", true);
        volumeKeysEnabled = preferences.getBoolean("volumeKeysEnabled", false);
        keepScreenOn = preferences.getBoolean("keepScreenOn", false);
        progressEnabled = preferences.getBoolean("progressEnabled", true);
        // 0 by default: the page number mode for progressMode and the plain slide for
        // pageTransition.
        progressMode = preferences.getInt("progressMode", 0);
        pageTransition = preferences.getInt("pageTransition", 0);
        verticalScroll = preferences.getBoolean("verticalScroll", false);
    }

    /** All state is in the preferences, so each call reads them anew. */
    public static ReaderSettings getInstance(Context context) {
        // A new object on every call, read from the preferences each time; changes through one
        // instance do not update the fields of another.
        return new ReaderSettings(context);
    }

    public void setSeekInterval(int milliseconds) {
        seekInterval = milliseconds;
        // apply() writes in the background, but the field changes at once, so this instance sees
        // the new value immediately.
        preferences.edit().putInt("seekInterval", milliseconds).apply();
    }

    /**
     * The boxed argument is unboxed for the field, so null throws a NullPointerException before
     * anything is saved.
     */
    public void setVolumeKeysEnabled(Boolean enabled) {
        volumeKeysEnabled = enabled;
        preferences.edit().putBoolean("volumeKeysEnabled", enabled).apply();
    }

    public void setKeepScreenOn(Boolean enabled) {
        keepScreenOn = enabled;
        preferences.edit().putBoolean("keepScreenOn", enabled).apply();
    }

    public void setProgressEnabled(boolean enabled) {
        progressEnabled = enabled;
        preferences.edit().putBoolean("progressEnabled", enabled).apply();
    }

    public void setProgressMode(int mode) {
        progressMode = mode;
        preferences.edit().putInt("progressMode", mode).apply();
    }

    /**
     * Saved under the "pageTransition" key, the one AnimationPickerDialog reads back as the
     * current choice.
     */
    public void setReaderAnimation(int type) {
        pageTransition = type;
        preferences.edit().putInt("pageTransition", type).apply();
    }

    public void setVerticalScroll(boolean vertical) {
        verticalScroll = vertical;
        preferences.edit().putBoolean("verticalScroll", vertical).apply();
    }
}
