/*
 * Runs the book reading screen. onCreateView finds every view, wires the audio player footer and
 * the settings panel, and posts loadBook. loadBook sizes a ReaderPagerAdapter to the measured
 * pager and starts loader 200 to paginate the book. Jumps go through goToOffset, which can push
 * the page being left onto undoStack, posts the pager move and refreshes the page number, chapter
 * title and bookmark icon. Style controls write to the adapter, repaginate from currentPosition
 * and report a ReaderStyle to the listener. Audio-sync events arrive over EventBus between onStart
 * and onStop, and onDestroy records reading stats and hands stored sessions to the stats listener.
 */
package app.pdfreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.viewpager2.widget.ViewPager2;

import app.reader.FontSpinnerAdapter;
import app.reader.ReaderLoaderCallbacks;
import app.reader.ReaderPagerAdapter;

import app.reader.index.BookData;
import app.reader.index.ChapterPageIndex;
import app.reader.index.ZipBookReader;

import app.reader.ui.ChromeVisibilityListener;
import app.reader.ui.ReaderChrome;

import co.ixtara.reader.R;
import co.ixtara.reader.ReaderActivity;
import co.ixtara.reader.SettingsActivity;
import co.ixtara.reader.TabsActivity;
import co.ixtara.reader.api.Font;
import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.api.ReaderBuilder;
import co.ixtara.reader.api.ReaderColors;
import co.ixtara.reader.api.ReaderListener;
import co.ixtara.reader.api.ReaderManager;
import co.ixtara.reader.api.ReaderStyle;
import co.ixtara.reader.api.ReadingSession;
import co.ixtara.reader.api.StatsSessionListener;
import co.ixtara.reader.api.IxtaraFileInfo;
import co.ixtara.reader.service.AmbientSoundService;
import co.ixtara.reader.service.AudioPlayerService;
import co.ixtara.reader.widgets.FontSpinner;
import co.ixtara.reader.widgets.ProgressSeekbar;
import co.ixtara.reader.widgets.ReaderProgressBar;

import com.squareup.picasso.Picasso;

import app.session.BookDatabase;

import dialog.AmbientSoundDialog;

import event.AudioPositionEvent;
import event.AudioReleaseEvent;
import app.notes.AudioStopEvent;
import event.PlaybackEndEvent;
import event.PlaybackStateEvent;

import app.font.FontManager;

import java.io.File;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.zip.ZipFile;

import jp.wasabeef.picasso.transformations.BlurTransformation;

import pagination.PageLayout;

import app.book.AudioSync;
import app.book.Chapter;
import app.book.PageMetrics;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

import app.pager.transform.TransformerFactory;

import player.QueryNormalizer;
import player.ReaderSettings;
import player.ReadingStatsTracker;

/**
 * The reader screen: pages the book in a ViewPager2 and hosts the settings panel,
 * the audio player footer, the audio sync panel and the page-jump undo button.
 */
public final class ReaderFragment extends BaseReaderFragment implements View.OnClickListener, ChromeVisibilityListener {

    /**
     * Path of the book's zip file. ZipBookReader reads the book info, page breaks and audio data
     * from it, and the adapter, the search screen and the audio player receive it too.
     */
    public final String bookPath;
    /**
     * onDestroy calls recordReadingStats only while this is false. Nothing in this class sets it.
     */
    public boolean sessionSaved = false;
    public ViewPager2 pager;
    public LinearLayout progressFooter;
    public ImageView coverBg;
    public ImageView coverBg2;
    public View settingsDialog;
    public View moreMenu;
    public ProgressSeekbar pageSlider;
    /**
     * Rebuilt by each loadBook. Most methods use it without a null check, so they depend on the
     * posted loadBook from setupPager having run first.
     */
    public ReaderPagerAdapter pagerAdapter;
    public IxtaraFileInfo fileInfo;
    public ReaderProgressBar readerProgress;
    /**
     * Raw list shared by reference with the adapter, TabsActivity and the audio player screen. The
     * bookmark button removes entries from it directly.
     */
    public ArrayList notesAndMarks = new ArrayList<>();
    public ProgressBar loadingProgress;
    /**
     * Set by every restyle and by goToOffset. Nothing in this class reads it or clears it.
     */
    public boolean styleChanged = false;
    /**
     * Built by prepareFooterAnimations only after layout, because they need the footer's height.
     * Until then they are null, and onVisibilityChanged shows or hides the footer without
     * animation.
     */
    public TranslateAnimation slideInAnim;
    public TranslateAnimation slideOutAnim;
    public ReaderChrome readerChrome;

    // Mode selection tiles — the selected one shows its border
    public View greenSelector;
    public View darkSelector;
    public View lightSelector;
    public View brownSelector;

    // page-jump undo stack
    public final ArrayDeque<Integer> undoStack = new ArrayDeque<>();

    /**
     * Maps the tapped label to a colour mode by view id. Any id other than dark, green or brown,
     * including the light label, selects LIGHT.
     */
    public final View.OnClickListener modeClickListener = view -> {
        int id = view.getId();
        if (id == R.id.settings_mode_dark) {
            setColorMode(darkSelector, ReaderColors.DARK);
        } else if (id == R.id.settings_mode_green) {
            setColorMode(greenSelector, ReaderColors.GREEN);
        } else if (id == R.id.settings_mode_brown) {
            setColorMode(brownSelector, ReaderColors.BROWN);
        } else {
            setColorMode(lightSelector, ReaderColors.LIGHT);
        }
    };

    public TextView undoText;
    public AmbientSoundDialog ambientDialog;
    public AmbientSoundService mAmbientService;
    public TextView tocText;
    public TextView pageNumberLabel;
    public TextView remainingLabel;
    /**
     * Text of the page last recorded by goToOffset. Its length gives the page end in onEvent,
     * recordReadingStats counts its words, and the sample-end checks search it.
     */
    public String currentPageText;
    public ActivityResultLauncher<Intent> tocLauncher;
    public ActivityResultLauncher<Intent> searchLauncher;
    public ActivityResultLauncher<Intent> settingsLauncher;
    public FontSpinner fontSpinner;
    /**
     * Kept between 10 and 34 in steps of 2 by the size buttons. updateSizeButtons greys a button
     * exactly at 10 or 34.
     */
    public int fontSize;
    /**
     * 0, 1 or 2 for small, medium or large. The value indexes the font's line-spacing multiplier
     * array.
     */
    public int spacingMode;
    public boolean justified;
    public TextView fontSizeLabel;

    // --- Player footer views ---
    public View playerFooter;
    public ImageView playerClose;
    public TextView speedLabel;
    public ImageView playToggle;
    public View volumeView;
    public SeekBar volumeSeek;
    public LinearLayout speedPanel;
    public AudioPlayerService audioPlayer;
    public AudioManager audioManager;

    public ImageView justifyIcon;
    public ImageView unjustifyIcon;
    public ImageView smallSpaceIcon;
    public ImageView mediumSpaceIcon;
    public ImageView largeSpaceIcon;
    public ImageView horizontalScrollIcon;
    public ImageView verticalScrollIcon;

    // Brightness dimmer overlay + slider.
    public SeekBar brightnessSeek;
    /**
     * Slider progress values, oldest first, at most five. pushUndo appends lastProgress, and
     * onUndoClicked trims the list as entries pop.
     */
    public final ArrayList<Integer> stopPoints = new ArrayList<>();
    /**
     * 0 to 255, the system brightness scale written by applyBrightness.
     */
    public int brightnessLevel;
    /**
     * Slider progress divided by 125. For example, progress 100 gives 0.8.
     */
    public float dimOpacity;
    public View brightnessOverlay;
    public FontSpinnerAdapter fontAdapter;
    public FrameLayout syncPanel;
    public PageChangeCallback pageChangeListener;
    public boolean verticalMode = false;
    /**
     * The X is a literal suffix and up to two decimals are kept, so 1.25 formats as "1.25X" and
     * 1.0 as "1X".
     */
    public final DecimalFormat speedFormat = new DecimalFormat("#.##X");
    /**
     * Slider progress saved by handleResult just before a jump, so pushUndo can mark where the
     * reader came from. -1 until the first table-of-contents or search result.
     */
    public int lastProgress = -1;
    /**
     * Book offset where the chapter being spoken starts, set from each AudioPositionEvent. It is
     * -1 when the event's chapter index is past the end of the table of contents.
     */
    public int audioChapterStart;
    /**
     * Absolute book offset of the spoken word: the event's offset within its chapter plus
     * audioChapterStart.
     */
    public int audioOffset;
    /**
     * Start offset of the page that holds audioOffset. Seeks within a page are measured from it.
     */
    public int audioPageStart;
    /**
     * Start offsets of the page and chapter on screen. togglePlayback and the position event
     * refresh them, and they are compared with the audio's page and chapter.
     */
    public int currentPageStart;
    public int currentChapterStart;
    public boolean fontTouched = false;
    /**
     * True while the sync panel is due but hidden with the chrome. onVisibilityChanged shows the
     * panel again when the chrome returns.
     */
    public boolean syncShown = false;
    public ImageView bookmarkIcon;
    public TextView saveLabel;
    public ImageView saveIcon;
    public LinearLayout downloadButton;
    public LinearLayout saveButton;
    public boolean pendingSave = false;
    /**
     * Read once in onCreateView. When it is null, isArabic reports false.
     */
    public IxtaraFileInfo bookInfo;
    public int initialPage;
    public View navBar;
    public View searchButton;
    public ImageView decrementButton;
    public ImageView incrementButton;
    public TextView lightLabel;
    public TextView brownLabel;
    public TextView greenLabel;
    public TextView darkLabel;
    public ImageView volumeIcon;
    public String bookTitle;
    public String coverUrl;
    public float scaleFactor = 1.0F;
    public ReaderColors colorTheme;
    public Font fontFace;
    /**
     * Book offset the reader is at. Repagination, chapter lookups and the audio player all start
     * from it, and onDestroy reports it to the listener.
     */
    public int currentPosition;
    public final String password;
    public final int bookId;
    public ReaderListener readerListener;
    public StatsSessionListener statsListener;
    public int preferredFontSize = 14;
    public int preferredSpacing = 1;
    /**
     * One of the ReaderBuilder save-state constants. The save action toggles only between saved
     * and not saved. A disabled state stays disabled and hides the button.
     */
    public int saveState = 0;
    public View footerColor;
    public View playerFooterColor;
    /**
     * Copied from currentPosition when the view is created.
     */
    public int bookIndex;
    /**
     * Start offset of the recorded page. recordReadingStats uses it as the key in the tracker's
     * per-page maps.
     */
    public int pageOffset;
    /**
     * When false, the download action stays hidden whatever the book info says.
     */
    public boolean canDownload;
    /** Set before a restyle or a jump, cleared by the next page change. */
    public boolean pendingRefresh;
    /** Pages already read when the book opens, given to the reading session. */
    public int pendingPage;

    /**
     * Only these three values are fixed at construction. Other fields such as colorTheme and
     * fontFace are used without null checks from onCreateView on (setupPager,
     * refreshSettingsPanel, notifyStyleChanged), so they must be assigned before the view is
     * created.
     */
    public ReaderFragment(String bookPath, String password, int bookId) {
        this.bookPath = bookPath;
        this.password = password;
        this.bookId = bookId;
    }


    /**
     * Runs last in onCreateView, after every view field has been found. The search button passes
     * an empty query, which skips the length check in searchInBook. Action-bar and more-menu items
     * go to onClick, and the remaining controls get their own handlers here.
     */
    public final void bindClicks(View view) {
        greenLabel.setOnClickListener(modeClickListener);
        brownLabel.setOnClickListener(modeClickListener);
        darkLabel.setOnClickListener(modeClickListener);
        lightLabel.setOnClickListener(modeClickListener);
        searchButton.setOnClickListener(clicked -> searchInBook(""));
        view.findViewById(R.id.ab_bookmark).setOnClickListener(this);
        view.findViewById(R.id.ab_settings).setOnClickListener(this);
        view.findViewById(R.id.toc_text).setOnClickListener(this);
        view.findViewById(R.id.action_book_details).setOnClickListener(this);
        view.findViewById(R.id.action_save).setOnClickListener(this);
        view.findViewById(R.id.action_notes_and_marks).setOnClickListener(this);
        view.findViewById(R.id.action_download_book).setOnClickListener(this);
        view.findViewById(R.id.action_settings).setOnClickListener(this);
        view.findViewById(R.id.action_ambient_sound).setOnClickListener(this);
        view.findViewById(R.id.action_share).setOnClickListener(this);
        playerClose.setOnClickListener(this::closePlayer);
        playerFooter.setOnClickListener(this::openAudioPlayer);
        verticalScrollIcon.setOnClickListener(clicked -> {
            verticalMode = true;
            // The current item is captured first because setAdapter rebinds the pager. Restoring
            // it with smoothScroll false returns to the same page without an animated scroll.
            int item = pager.getCurrentItem();
            pager.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            pager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
            // The pages are laid out afresh in the new direction, on the page read.
            pager.setAdapter(pagerAdapter);
            pager.setCurrentItem(item, false);
            refreshSettingsPanel();
            ReaderSettings.getInstance(getContext()).setVerticalScroll(true);
        });
        // Going back to horizontal restores right-to-left layout for Arabic books, so swipes
        // follow the book's reading direction again.
        horizontalScrollIcon.setOnClickListener(clicked -> {
            verticalMode = false;
            int item = pager.getCurrentItem();
            pager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
            pager.setLayoutDirection(isArabic() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
            pager.setAdapter(pagerAdapter);
            pager.setCurrentItem(item, false);
            refreshSettingsPanel();
            ReaderSettings.getInstance(getContext()).setVerticalScroll(false);
        });
        // Unlike the size and spacing handlers, the justification handlers do not call repaginate.
        // They only rebind the page fragments through notifyDataSetChanged so the text is redrawn.
        justifyIcon.setOnClickListener(clicked -> {
            styleChanged = true;
            justified = true;
            pagerAdapter.setJustified(true);
            pagerAdapter.notifyDataSetChanged();
            refreshSettingsPanel();
            notifyStyleChanged();
        });
        unjustifyIcon.setOnClickListener(clicked -> {
            styleChanged = true;
            justified = false;
            pagerAdapter.setJustified(false);
            pagerAdapter.notifyDataSetChanged();
            refreshSettingsPanel();
            notifyStyleChanged();
        });
        mediumSpaceIcon.setOnClickListener(this::setMediumSpacing);
        smallSpaceIcon.setOnClickListener(this::setSmallSpacing);
        largeSpaceIcon.setOnClickListener(this::setLargeSpacing);
    }

    /**
     * Packs fontSize, the colour ordinal, justification as 1 or 0, the spacing index and the font
     * ordinal into one ReaderStyle. Without a listener nothing is sent.
     */
    public final void notifyStyleChanged() {
        ReaderListener listener = readerListener;
        if (listener != null) {
            listener.onStyleChanged(new ReaderStyle(fontSize, colorTheme.ordinal(), justified ? 1 : 0, spacingMode,
                    fontFace.ordinal()));
        }
    }

    /**
     * An empty query opens the search screen with no text. A non-empty query is first normalized
     * with mode 6 and rejected with a toast if fewer than 2 characters remain, so a single letter
     * never starts a search. The result comes back to onSearchResult through searchLauncher.
     */
    public final void searchInBook(String query) {
        if (!query.isEmpty() && QueryNormalizer.normalize(6, query).length() < 2) {
            Toast.makeText(getActivity(), getString(R.string.short_query), Toast.LENGTH_SHORT).show();
            return;
        }
        readerProgress.setVisibility(View.GONE);
        Intent intent = new Intent(getContext(), ReaderActivity.class);
        intent.putExtra("type", ReaderActivity.TYPE_SEARCH);
        intent.putExtra("password", password);
        intent.putExtra("book_path", bookPath);
        intent.putExtra("query", query);
        searchLauncher.launch(intent);
    }

    /**
     * Repaints the settings panel from the fields. It also resets fontSize and spacingMode from
     * the preferred values and rebinds the size buttons and the brightness listener, so every
     * spacing, scroll or justify change that calls it leaves those in step.
     */
    public final void refreshSettingsPanel() {
        if (getContext() == null) {
            return;
        }
        // Font size never starts below 10, even when a smaller size was preferred. The size
        // buttons then move it in steps of 2 within 10 to 34.
        fontSize = Math.max(preferredFontSize, 10);
        bindDecrementButton();
        bindIncrementButton();
        fontSizeLabel.setText(String.valueOf(fontSize));
        updateSizeButtons();
        spacingMode = preferredSpacing;
        // Ordinal 0 shows the light tile, 1 the brown tile, 2 the dark tile, and any other value
        // the green tile. This only makes one tile visible; setColorMode hides the others.
        int ordinal = colorTheme.ordinal();
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal != 2) {
                    greenSelector.setVisibility(View.VISIBLE);
                } else {
                    darkSelector.setVisibility(View.VISIBLE);
                }
            } else {
                brownSelector.setVisibility(View.VISIBLE);
            }
        } else {
            lightSelector.setVisibility(View.VISIBLE);
        }
        if (getContext() != null) {
            // In each pair or triple, the selected option is tinted with the brand colour and the
            // rest are tinted white.
            int verticalColor = verticalMode ? R.color.fixed_light_brand : R.color.fixed_white;
            int horizontalColor = verticalMode ? R.color.fixed_white : R.color.fixed_light_brand;
            verticalScrollIcon.setColorFilter(ContextCompat.getColor(getContext(), verticalColor));
            horizontalScrollIcon.setColorFilter(ContextCompat.getColor(getContext(), horizontalColor));
        }
        if (getContext() != null) {
            int justifyColor = justified ? R.color.fixed_light_brand : R.color.fixed_white;
            int unjustifyColor = justified ? R.color.fixed_white : R.color.fixed_light_brand;
            justifyIcon.setColorFilter(ContextCompat.getColor(getContext(), justifyColor));
            unjustifyIcon.setColorFilter(ContextCompat.getColor(getContext(), unjustifyColor));
        }
        if (getContext() != null) {
            int spacing = spacingMode;
            int smallColor = spacing == 0 ? R.color.fixed_light_brand : R.color.fixed_white;
            int mediumColor = spacing == 1 ? R.color.fixed_light_brand : R.color.fixed_white;
            int largeColor = spacing == 2 ? R.color.fixed_light_brand : R.color.fixed_white;
            smallSpaceIcon.setColorFilter(ContextCompat.getColor(getContext(), smallColor));
            mediumSpaceIcon.setColorFilter(ContextCompat.getColor(getContext(), mediumColor));
            largeSpaceIcon.setColorFilter(ContextCompat.getColor(getContext(), largeColor));
        }
        // The slider uses the system brightness scale of 0 to 255. When the setting cannot be
        // read, or there is no context, it starts at 0.
        int max = 255;
        int brightness;
        if (getContext() == null) {
            brightness = 0;
        } else {
            try {
                brightness = Settings.System.getInt(getContext().getContentResolver(), "screen_brightness");
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                brightness = 0;
            }
        }
        brightnessSeek.setMax(max);
        brightnessSeek.setProgress(brightness);
        brightnessSeek.setOnSeekBarChangeListener(new BrightnessSeekListener(this));
    }

    /**
     * If the app may not write system settings, this opens the write-settings permission screen
     * for this package instead, and that slider move changes nothing. Otherwise it writes the
     * system value and also sets the window's brightness, for example 128 becomes 128 / 255, about
     * 0.50.
     */
    public final void applyBrightness(int progress) {
        brightnessOverlay.setVisibility(View.INVISIBLE);
        // The slider runs from 0 to 255, the system brightness scale, so progress is written as it
        // is.
        brightnessLevel = progress;
        if (!Settings.System.canWrite(getContext())) {
            if (getContext() != null) {
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                startActivity(intent);
            }
        } else if (getActivity() != null && getContext() != null) {
            Settings.System.putInt(getContext().getContentResolver(), "screen_brightness", brightnessLevel);
            WindowManager.LayoutParams attributes = getActivity().getWindow().getAttributes();
            attributes.screenBrightness = brightnessLevel / 255.0F;
            getActivity().getWindow().setAttributes(attributes);
        }
    }

    /**
     * When opacity is above 0.35, the overlay's alpha is 1 minus the opacity, so progress 100
     * gives opacity 0.8 and alpha 0.2. At or below 0.35, for example progress 40 giving 0.32, the
     * alpha is fixed at 0.85, the darkest setting.
     */
    public final void applyDimming(int progress) {
        brightnessOverlay.setVisibility(View.VISIBLE);
        float opacity;
        dimOpacity = opacity = progress / 125.0F;
        if (opacity > 0.35) {
            brightnessOverlay.setAlpha(1.0F - opacity);
            Log.i("EPUBFragment", "onStopTrackingTouch: opacity = " + dimOpacity);
        } else {
            brightnessOverlay.setAlpha(0.85F);
        }
    }

    /**
     * Rebound on every refreshSettingsPanel. Each tap changes the size by 2 within 10 to 34.
     */
    public final void bindDecrementButton() {
        decrementButton.setOnClickListener(this::decreaseFontSize);
    }

    public final void bindIncrementButton() {
        incrementButton.setOnClickListener(this::increaseFontSize);
    }

    /**
     * Greys a size button once its limit is reached, and clears the grey when the size moves away
     * from it.
     */
    public final void updateSizeButtons() {
        if (fontSize == 10) {
            decrementButton.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.fixed_med_grey, null));
        } else {
            decrementButton.clearColorFilter();
        }
        if (fontSize == 34) {
            incrementButton.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.fixed_med_grey, null));
        } else {
            incrementButton.clearColorFilter();
        }
    }

    /**
     * Builds the names from Font.values() in enum order, so spinner position i is Font ordinal i.
     * FontSpinnerListener handles selections. The touch listener sets fontTouched to record that
     * the user touched the spinner, and returns false so the spinner still handles the touch
     * itself.
     */
    public final void setupFontSpinner() {
        Context context = getContext();
        // The FontManager singleton is created on first use with this fragment's context.
        if (FontManager.instance == null) {
            FontManager.instance = new FontManager(context);
        }
        FontManager fontManager = FontManager.instance;
        if (fontManager != null) {
            int length = Font.values().length;
            String[] names = new String[length];
            Font[] fonts = Font.values();
            for (int i = 0; i < length; i++) {
                names[i] = fonts[i].getName();
            }
            ArrayList<String> list = new ArrayList<>(Arrays.asList(names));
            fontAdapter = new FontSpinnerAdapter(getContext(), list);
            fontAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            fontSpinner.setAdapter(new FontSpinnerAdapter(getContext(), list));
            fontSpinner.setOnItemSelectedListener(new FontSpinnerListener(this, fontManager));
            fontSpinner.setOnTouchListener((view, event) -> {
                fontSpinner.performClick();
                fontTouched = true;
                return false;
            });
            return;
        }
        throw new IllegalStateException("FontManager getBanner called before init");
    }

    /**
     * Not saved shows the button with the save label and icon. Saved switches the label and icon
     * but leaves visibility as it is. Disabled hides the button. Any other value changes nothing.
     */
    public final void updateSaveButton() {
        int state = saveState;
        if (state != ReaderBuilder.SAVE_STATE_NOT_SAVED) {
            if (state != ReaderBuilder.SAVE_STATE_SAVED) {
                if (state == ReaderBuilder.SAVE_STATE_DISABLED) {
                    saveButton.setVisibility(View.GONE);
                }
            } else {
                saveLabel.setText(getResources().getString(R.string.saved_on_shelf));
                saveIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_saved, null));
            }
        } else {
            saveButton.setVisibility(View.VISIBLE);
            saveLabel.setText(getResources().getString(R.string.save_on_shelf));
            saveIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_save, null));
        }
    }

    /**
     * For non-Arabic books the progress bar and navigation bar are turned 180 degrees so they run
     * the other way, and the search button inside is turned back so it stays upright. Here the
     * chosen transition is applied only to Arabic books; loadBook later applies it to every book.
     */
    public final void setupPager() {
        if (!isArabic()) {
            readerProgress.setRotation(180.0F);
            navBar.setRotation(180.0F);
            searchButton.setRotation(-180.0F);
        }
        int transition = ReaderSettings.getInstance(getContext()).pageTransition;
        // One page is kept alive on each side of the current page.
        pager.setOffscreenPageLimit(1);
        pager.setBackgroundColor(colorTheme.getBackgroundColor());
        pager.registerOnPageChangeCallback(pageChangeListener);
        if (isArabic()) {
            TransformerFactory.setTransformer(transition, pager);
        } else {
            TransformerFactory.setTransformer(0, pager);
        }
        // Drawing once and then posting defers loadBook until after layout, so the pager's
        // measured size is known. The isAdded check stops a load after the fragment has been
        // detached.
        pager.draw(new Canvas());
        pager.post(() -> {
            if (!isAdded()) {
                return;
            }
            loadBook();
        });
    }

    /**
     * Works out the text area of a page, builds a new adapter with the current style, and starts
     * loader 200 to paginate. Called from setupPager and again after the settings screen returns,
     * so each call replaces pagerAdapter.
     */
    public final void loadBook() {
        ReaderSettings settings = ReaderSettings.getInstance(getContext());
        int transition = settings.pageTransition;
        readerProgress.setMode(settings.progressMode);
        readerProgress.setVisibility(settings.progressEnabled ? View.VISIBLE : View.GONE);
        TransformerFactory.setTransformer(transition, pager);
        if (verticalMode) {
            pager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
            pager.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        } else {
            pager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
            if (isArabic()) {
                pager.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            } else {
                pager.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
        }
        boolean arabic;
        // Here missing book info counts as Arabic, while isArabic() treats missing info as not
        // Arabic.
        if (ZipBookReader.readBookInfo(bookPath) != null && !ZipBookReader.readBookInfo(bookPath).isArabic) {
            arabic = false;
        } else {
            arabic = true;
        }
        // Width is the pager's measured width minus the left and right page padding. If the pager
        // is not measured yet, 95% of the window width is used instead. For example, 1080 with
        // paddings of 40 and 40 gives 1000. Without a context the point stays 0,0, so the width is
        // 0.
        Point point = new Point();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        if (PageMetrics.instance == null) {
            PageMetrics.instance = new PageMetrics(displayMetrics);
        }
        PageMetrics metrics = PageMetrics.instance;
        int pageWidth;
        if (getContext() == null) {
            pageWidth = (int) (point.x * 0.95F);
        } else {
            WindowManager windowManager = (WindowManager) getContext().getSystemService("window");
            Display defaultDisplay = windowManager.getDefaultDisplay();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Rect bounds = windowManager.getCurrentWindowMetrics().getBounds();
                point.set(bounds.width(), bounds.height());
            } else {
                defaultDisplay.getSize(point);
            }
            int measuredWidth = pager.getMeasuredWidth();
            if (measuredWidth == 0) {
                measuredWidth = (int) (point.x * 0.95F);
            }
            pageWidth = measuredWidth - (metrics.paddingLeft + metrics.paddingRight);
        }
        // Height is the measured pager height minus the top and bottom padding and the footer
        // height. An unmeasured pager falls back to the full window height. For example, 2000 −
        // (40 + 40 + 120) = 1800.
        Point point1 = new Point();
        DisplayMetrics displayMetrics1 = getResources().getDisplayMetrics();
        if (PageMetrics.instance == null) {
            PageMetrics.instance = new PageMetrics(displayMetrics1);
        }
        PageMetrics metrics1 = PageMetrics.instance;
        int pageHeight;
        if (getContext() == null) {
            pageHeight = (int) (point1.x * 0.95F);
        } else {
            WindowManager windowManager = (WindowManager) getContext().getSystemService("window");
            Display defaultDisplay = windowManager.getDefaultDisplay();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Rect bounds = windowManager.getCurrentWindowMetrics().getBounds();
                point1.set(bounds.width(), bounds.height());
            } else {
                defaultDisplay.getSize(point1);
            }
            int measuredHeight = pager.getMeasuredHeight();
            if (measuredHeight == 0) {
                measuredHeight = point1.y;
            }
            pageHeight = measuredHeight - (metrics1.paddingTop + metrics1.paddingBottom + metrics1.footerHeight);
        }
        FragmentActivity activity = getActivity();
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        // The boolean passed in is true whenever the chosen page transition is not 0.
        ReaderPagerAdapter adapter = new ReaderPagerAdapter(bookPath, currentPosition, notesAndMarks, pageWidth, pageHeight,
                activity, loaderManager, transition != 0, bookTitle, arabic);
        pagerAdapter = adapter;
        adapter.password = password;
        adapter.host = this;
        adapter.setColors(colorTheme);
        // Size and spacing are each applied and repaginated from currentPosition, and then
        // justification and font are set. The size never starts below 10.
        int size = Math.max(preferredFontSize, 10);
        fontSize = size;
        pagerAdapter.textSize = size;
        pagerAdapter.textView.setTextSize(size);
        pagerAdapter.repaginate(currentPosition);
        int spacing = preferredSpacing;
        spacingMode = spacing;
        pagerAdapter.lineSpacingIndex = spacing;
        pagerAdapter.textView.setLineSpacing(0.0F, pagerAdapter.font.getLineSpaceMultiplier()[spacing]);
        pagerAdapter.repaginate(currentPosition);
        pagerAdapter.setJustified(justified);
        pagerAdapter.applyFont(currentPosition, fontFace);
        // The holder links the adapter back to this fragment. Its reader field is used just below
        // to put the screen into its loading state.
        pagerAdapter.readerHolder = new ReaderHolder(this);
        // initLoader reuses an existing loader with the same id, so loader 200 is destroyed first.
        // That way a reload after a settings change paginates again instead of returning the old
        // result.
        pagerAdapter.loaderManager.destroyLoader(200);
        ReaderHolder loadingListener = pagerAdapter.readerHolder;
        // While loading, the spinner shows and the slider, progress bar and pager are disabled.
        if (loadingListener != null) {
            loadingListener.reader.loadingProgress.setVisibility(View.VISIBLE);
            loadingListener.reader.pageSlider.setEnabled(false);
            loadingListener.reader.readerProgress.setLoading(true);
            loadingListener.reader.pager.setEnabled(false);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("extra_loading_mode", 0);
        pagerAdapter.loaderManager.initLoader(200, bundle, new ReaderLoaderCallbacks(pagerAdapter));
    }

    /**
     * Counts the page's words and checks the seconds since the session's last end time against a
     * plausible range. For example, at 200 words per minute a 250-word page expects 75 s, giving a
     * range of 9 to 600 s. Under 9 s only the end time moves to now. Over 600 s the time is capped
     * at 75 s and the session is finished. In between, coverage is stored and the session is
     * saved.
     */
    public final void recordReadingStats() {
        String text = currentPageText;
        if (text == null) {
            return;
        }
        String trimmed = text.trim();
        int words = 0;
        if (!trimmed.isEmpty()) {
            words = trimmed.split("\\s+").length;
        }
        ReadingStatsTracker tracker = ReadingStatsTracker.get(getActivity());
        int pageStart = this.pageOffset;
        int length = currentPageText.length();
        ReadingSession session = tracker.session;
        if (session != null && words != 0) {
            int endTime = session.getEndTime();
            int elapsed = (int) (System.currentTimeMillis() / 1000L) - endTime;
            int expected = (int) ((float) words / tracker.wordsPerMinute * 60.0);
            // Time on the page only counts if it is plausible for its word count
            int minTime = expected / 8;
            int maxTime = expected * 8;
            if (elapsed < minTime) {
                tracker.session.setEndTimeMillis(System.currentTimeMillis());
            } else {
                // For the same page start, the larger of the stored and current lengths is kept,
                // and the same is done for word counts below. A later shorter reading never
                // shrinks what was counted.
                if (tracker.coveredLengths.containsKey(pageStart)) {
                    Integer previous = tracker.coveredLengths.get(pageStart);
                    if (previous.intValue() > length) {
                        length = previous;
                    }
                    tracker.coveredLengths.put(pageStart, length);
                } else {
                    tracker.coveredLengths.put(pageStart, length);
                }
                if (tracker.wordCounts.containsKey(pageStart)) {
                    Integer previous = tracker.wordCounts.get(pageStart);
                    if (previous.intValue() > words) {
                        words = previous;
                    }
                    tracker.wordCounts.put(pageStart, words);
                } else {
                    tracker.wordCounts.put(pageStart, words);
                }
                if (elapsed > maxTime) {
                    tracker.session.setEndTime(endTime + expected);
                    tracker.finish();
                } else {
                    tracker.session.setEndTimeMillis(System.currentTimeMillis());
                    tracker.session.setEndTimeMillis(System.currentTimeMillis());
                    // The session's offset and length arrays are rebuilt from the tracker's
                    // covered ranges.
                    int[][] ranges = tracker.coveredRanges();
                    tracker.session.setCoveredOffsetArray(ranges[0]);
                    tracker.session.setCoveredLengthArray(ranges[1]);
                    ReadingSession current = tracker.session;
                    int totalWords = 0;
                    for (Integer key : tracker.wordCounts.keySet()) {
                        totalWords = tracker.wordCounts.get(key).intValue() + totalWords;
                    }
                    // The words counted over all recorded pages are turned into pages. For
                    // example, 1200 words at 250 words per page gives 4.8, which rounds to 5.
                    current.setPagesRead(Math.round((float) totalWords / tracker.wordsPerPage));
                    int[] offsets = ranges[0];
                    if (offsets.length != 0) {
                        // The session's end offset becomes the last covered offset, but only when
                        // at least one range exists.
                        tracker.session.setEndOffset(offsets[offsets.length - 1]);
                    }
                    // The session is saved asynchronously through the tracker's own context.
                    BookDatabase.getInstance(tracker.context).saveSessionAsync(tracker.session);
                }
            }
        }
    }

    /**
     * Looks up sync data in the zip for the chapter index plus one. A missing file, or any
     * exception while reading, counts as no sync. The footer slides in and the audio service is
     * fetched only when sync data has word offsets and no player exists yet, so repeated calls do
     * not restart playback.
     */
    public final void showPlayerIfSynced() {
        String path = bookPath;
        int chapterIndex = pagerAdapter.chapterIndexAt(currentPosition) + 1;
        File file = new File(path);
        AudioSync audioSync;
        if (file.exists()) {
            try {
                ZipFile zipFile = new ZipFile(file);
                audioSync = ZipBookReader.readAudioSync(zipFile, chapterIndex);
                zipFile.close();
            } catch (Exception e) {
                audioSync = null;
            }
        } else {
            audioSync = null;
        }
        if (audioSync != null && !audioSync.wordOffsets.isEmpty()) {
            if (audioPlayer == null) {
                Animation moveIn = AnimationUtils.loadAnimation(getContext(), R.anim.move_in_right);
                moveIn.reset();
                Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
                fadeIn.reset();
                AnimationSet set = new AnimationSet(false);
                set.addAnimation(moveIn);
                set.addAnimation(fadeIn);
                playerFooter.startAnimation(set);
                playerFooter.setVisibility(View.VISIBLE);
                if (getContext() != null && getActivity() != null) {
                    audioPlayer = ReaderManager.getInstance().getAudioSyncService();
                    startAudioDelayed();
                }
            }
        }
    }

    /**
     * Posted so the footer has been laid out and its height is known. The footer then slides in
     * from, or out to, one footer height below in 200 ms.
     */
    public final void prepareFooterAnimations() {
        progressFooter.post(() -> {
            slideInAnim = new TranslateAnimation(0.0F, 0.0F, progressFooter.getHeight(), 0.0F);
            slideInAnim.setDuration(200L);
            slideOutAnim = new TranslateAnimation(0.0F, 0.0F, 0.0F, progressFooter.getHeight());
            slideOutAnim.setDuration(200L);
        });
    }

    /**
     * The volume slider covers the music stream's full range and starts at its current volume.
     * Speed buttons set indexes 0 to 4, from the 0.75x button to the 2x button, then close the
     * speed panel. Each one does nothing while no player exists.
     */
    public final void setupPlayer(View view) {
        audioManager = (AudioManager) requireActivity().getSystemService("audio");
        volumeSeek.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeSeek.setProgress(streamVolume);
        volumeSeek.setOnSeekBarChangeListener(new ReaderVolumeSeekListener(this));
        volumeView.setOnClickListener(this::hideVolumePanel);
        playToggle.setOnClickListener(this::togglePlayback);
        volumeIcon.setOnClickListener(this::toggleVolumePanel);
        speedLabel.setOnClickListener(this::toggleSpeedPanel);
        view.findViewById(R.id.speedup_75x).setOnClickListener(clicked -> {
            AudioPlayerService service = audioPlayer;
            if (service == null) {
                return;
            }
            service.setSpeedIndex(0);
            speedPanel.setVisibility(View.GONE);
        });
        view.findViewById(R.id.speedup_1x).setOnClickListener(clicked -> {
            AudioPlayerService service = audioPlayer;
            if (service == null) {
                return;
            }
            service.setSpeedIndex(1);
            speedPanel.setVisibility(View.GONE);
            speedLabel.setText(R.string.speed1);
        });
        view.findViewById(R.id.speedup_1_25x).setOnClickListener(clicked -> {
            AudioPlayerService service = audioPlayer;
            if (service == null) {
                return;
            }
            service.setSpeedIndex(2);
            speedLabel.setText(R.string.speed1_25);
            speedPanel.setVisibility(View.GONE);
        });
        view.findViewById(R.id.speedup_1_5x).setOnClickListener(clicked -> {
            AudioPlayerService service = audioPlayer;
            if (service == null) {
                return;
            }
            service.setSpeedIndex(3);
            speedLabel.setText(R.string.speed1_5);
            speedPanel.setVisibility(View.GONE);
        });
        view.findViewById(R.id.speedup_2x).setOnClickListener(clicked -> {
            AudioPlayerService service = audioPlayer;
            if (service == null) {
                return;
            }
            service.setSpeedIndex(4);
            speedLabel.setText(R.string.speed2x);
            speedPanel.setVisibility(View.GONE);
        });
    }

    /**
     * A Handler built with no Looper binds to the calling thread's looper, so this must run on a
     * looper thread such as the main thread. startAudio then runs 500 ms later.
     */
    public final void startAudioDelayed() {
        new Handler().postDelayed(this::startAudio, 500L);
    }

    /**
     * registerForActivityResult must be called before the fragment reaches the started state,
     * which is why onCreateView calls this before anything launches.
     */
    public final void registerLaunchers() {
        tocLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> onTocResult(result));
        searchLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> onSearchResult(result));
        settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> onSettingsResult(result));
    }

    /**
     * Only a RESULT_OK result moves the reader; the offset is taken from the result's gotoPosition
     * extra.
     */
    public final void onTocResult(ActivityResult result) {
        if (getContext() == null) {
            return;
        }
        // Cancelled results are ignored.
        if (result.getResultCode() == Activity.RESULT_OK) {
            handleResult(result, "gotoPosition");
        }
    }

    public final void onSearchResult(ActivityResult result) {
        if (getContext() == null) {
            return;
        }
        if (result.getResultCode() == Activity.RESULT_OK) {
            handleResult(result, "search_result_selected");
        }
    }

    /**
     * Runs for any result code. The progress mode is re-read and the book reloaded after the next
     * layout pass, the same way setupPager does it, so transition and layout changes take effect.
     */
    public final void onSettingsResult(ActivityResult result) {
        if (getContext() == null) {
            return;
        }
        ReaderSettings settings = ReaderSettings.getInstance(getContext());
        readerProgress.setMode(settings.progressMode);
        pager.draw(new Canvas());
        pager.post(() -> {
            if (!isAdded()) {
                return;
            }
            loadBook();
        });
    }

    /**
     * Both keys read the target from the gotoPosition long extra. A missing extra gives 0, so only
     * an explicit -1 stops the jump. The slider position is saved in lastProgress first, so
     * pushUndo can mark it as a stop point.
     */
    public final void handleResult(ActivityResult result, String key) {
        if (result != null && result.getData() != null) {
            int offset = (int) result.getData().getLongExtra("gotoPosition", 0L);
            if (offset != -1 && pagerAdapter != null && pager != null) {
                lastProgress = pageSlider.getProgress();
                if (key.equals("gotoPosition")) {
                    if (offset != -1 && pagerAdapter != null && pager != null) {
                        goToOffset(offset, true);
                    }
                } else if (key.equals("search_result_selected")) {
                    int selected;
                    if (result.getData() == null) {
                        selected = -1;
                    } else {
                        selected = result.getData().getIntExtra("search_result_selected", -1);
                    }
                    ReaderPagerAdapter adapter = pagerAdapter;
                    if (adapter != null) {
                        adapter.searchResultOffset = selected;
                        ViewPager2 viewPager;
                        if (selected != -1 && (viewPager = pager) != null) {
                            // A search hit on another page jumps there and records an undo step.
                            // A page already built is highlighted in place; the others are built
                            // with the hit.
                            int item = adapter.pageIndexForOffset(selected);
                            if (item != viewPager.getCurrentItem()) {
                                goToOffset(selected, true);
                            }
                            // Only a page fragment that is already built is updated here. Other
                            // pages receive the hit through the adapter's searchResultOffset when
                            // they are built.
                            ReaderPageFragment page = adapter.pageFragment(item);
                            if (page != null) {
                                page.searchResultOffset = selected;
                                if (selected != -1 && page.textView != null) {
                                    SpannableStringBuilder text;
                                    // A justified page highlights inside its laid-out text. Other
                                    // pages get a fresh copy of their main text with notes and
                                    // marks added before the search highlight.
                                    if (page.justified) {
                                        text = page.pageLayout.text;
                                    } else {
                                        text = new SpannableStringBuilder(page.mainText);
                                        page.addHighlights(text);
                                    }
                                    page.highlightSearch(text);
                                    page.showText(text);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps a character offset to a printed page number using the book's page-break offsets. For
     * example, with breaks [100, 200, 300], offset 50 gives 1 and offset 150 gives 2, as on the
     * pages themselves. An offset past the last break gives breaks.length. A book without breaks
     * gives 0.
     */
    public final int pageNumberForOffset(int offset) {
        int[] breaks = ZipBookReader.readPageNumbers(bookPath);
        if (breaks != null && breaks.length != 0) {
            if (offset > breaks[breaks.length - 1]) {
                return breaks.length;
            }
            for (int i = 0; i < breaks.length; i++) {
                if (offset <= breaks[i]) {
                    return i + 1;
                }
            }
            return -1;
        }
        return 0;
    }

    /**
     * When rememberPosition is set, the page being left is pushed for undo. Foreground colour
     * spans, such as the spoken-word highlight, are removed from the current page.
     * pendingHighlight tells the adapter what to mark on the target page. The move is posted to
     * the main looper, and the chrome hides a second later.
     */
    public final void goToOffset(int offset, boolean rememberPosition) {
        if (rememberPosition) {
            pushUndo(offset);
        }
        int currentItem = pager.getCurrentItem();
        ReaderPageFragment page = (ReaderPageFragment) pagerAdapter.fragments.get(currentItem);
        if (page != null) {
            PageLayout layout;
            SpannableStringBuilder text;
            if (page.justified && (layout = page.pageLayout) != null) {
                text = layout.text;
            } else {
                text = new SpannableStringBuilder(page.textView.getText());
            }
            // Spans are collected over the length of the text view's current text, whichever text
            // was chosen above.
            ForegroundColorSpan[] spans = text.getSpans(0, page.textView.getText().length(),
                    ForegroundColorSpan.class);
            for (ForegroundColorSpan span : spans) {
                text.removeSpan(span);
            }
            page.showText(text);
        }
        pagerAdapter.pendingHighlight = offset;
        int item = pagerAdapter.pageIndexForOffset(offset);
        styleChanged = true;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> showPage(item));
        if (readerChrome != null) {
            new Handler().postDelayed(() -> readerChrome.hide(), 1000L);
        }
        int shownItem = pager.getCurrentItem();
        BookData book;
        ChapterPageIndex pages;
        String text;
        if ((book = pagerAdapter.book) != null && (pages = book.index) != null) {
            text = pages.getPageText(shownItem).toString();
        } else {
            text = "";
        }
        // The recorded page text and its start offset come from the pager's current item as it is
        // at this point, since the posted move has not run yet.
        currentPageText = text;
        pageOffset = pagerAdapter.pageStartOffset(shownItem);
        updatePageInfo(offset);
    }

    /**
     * Fills the label as "page N from T", where N is blank if pageNumberForOffset gives -1 and T
     * is -1 for a book with no page breaks. It also sets the chapter title, the bookmark icon and
     * the pages left until the chapter ends.
     */
    public final void updatePageInfo(int offset) {
        if (getContext() == null) {
            return;
        }
        int pageNumber = pageNumberForOffset(offset);
        Object page;
        if (pageNumber == -1) {
            page = "";
        } else {
            page = pageNumber;
        }
        pageNumberLabel.setText(MessageFormat.format("{0} {1}", getString(R.string.page), page));
        int[] breaks = ZipBookReader.readPageNumbers(bookPath);
        int total;
        if (breaks == null) {
            total = -1;
        } else {
            total = breaks.length;
        }
        pageNumberLabel.append(" " + getString(R.string.from) + " " + total);
        BookData book = pagerAdapter.book;
        String chapterTitle;
        if (book != null) {
            Chapter[] chapters = book.toc;
            // The search starts at index 1, so any offset before the second chapter's start gets
            // the first title. For example, with starts 0, 500 and 1200, offset 700 gives the
            // second chapter's title, and any offset from 1200 on gives the last.
            int i = 1;
            while (true) {
                if (i >= chapters.length) {
                    chapterTitle = chapters[chapters.length - 1].title;
                    break;
                }
                if (chapters[i].startOffset > offset) {
                    chapterTitle = chapters[i - 1].title;
                    break;
                }
                i++;
            }
        } else {
            chapterTitle = "";
        }
        tocText.setText(chapterTitle);
        if (pagerAdapter.isBookmarked(pager.getCurrentItem())) {
            bookmarkIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_filled_bookmark,
                    null));
        } else {
            bookmarkIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ab_bookmark, null));
        }
        // Pages left is the printed page number of the chapter's end offset minus the current page
        // number. For a chapter from 1000 of length 2000, the end is 3000. If that is page 12 and
        // the reader is on page 9, 3 remain.
        Chapter chapter = pagerAdapter.chapterAt(currentPosition);
        int remaining = pageNumberForOffset(chapter.length + chapter.startOffset) - pageNumber;
        if (remaining >= 3 || remaining == 0) {
            String pagesWord;
            // From 3 to 10 remaining, and 0, the label uses R.string.pages. From 11 upward it uses
            // R.string.page.
            if (remaining <= 10) {
                pagesWord = getResources().getString(R.string.pages);
            } else {
                pagesWord = getResources().getString(R.string.page);
            }
            remainingLabel.setText(String.format(Locale.getDefault(), "%s %d %s %s",
                    getResources().getString(R.string.remaining), remaining, pagesWord,
                    getString(R.string.for_end_of_chapter)));
        } else {
            String pagesWord;
            // Of 1 and 2, 1 gets R.string.one_page and 2 R.string.two_pages.
            if (remaining == 1) {
                pagesWord = getResources().getString(R.string.one_page);
            } else {
                pagesWord = getResources().getString(R.string.two_pages);
            }
            String remainingWord = getResources().getString(R.string.remaining);
            String endOfChapter = getString(R.string.for_end_of_chapter);
            remainingLabel.setText(remainingWord + " " + pagesWord + " " + endOfChapter);
        }
    }

    /**
     * Nothing is pushed when the target is the start of the page already shown. Otherwise the
     * current page start goes on the stack, the undo button becomes clickable and shows that
     * page's printed number, and the slider's stop points are updated.
     */
    public final void pushUndo(int offset) {
        int current = pagerAdapter.pageStartOffset(pager.getCurrentItem());
        if (offset == current) {
            return;
        }
        undoStack.push(current);
        undoText.setOnClickListener(this::onUndoClicked);
        undoText.setClickable(true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        Log.i("EPUBFragment", "offset " + offset + "\t currentOffset = " + current);
        // For non-Arabic books a forward jump (current below target) puts the button on the left
        // and a backward jump on the right. Arabic books use the opposite sides, matching their
        // mirrored pager.
        if (isArabic()) {
            if (current < offset) {
                showUndoRight(params);
            } else {
                showUndoLeft(params);
            }
        } else if (current < offset) {
            showUndoLeft(params);
        } else {
            showUndoRight(params);
        }
        undoText.setLayoutParams(params);
        undoText.setText(String.format(Locale.getDefault(), "%s %d", getString(R.string.page),
                pageNumberForOffset(current)));
        // At most five stop points are kept, oldest first. Adding a sixth drops the first, so [a,
        // b, c, d, e] plus f becomes [b, c, d, e, f].
        if (stopPoints.size() < 5) {
            stopPoints.add(lastProgress);
        } else {
            stopPoints.remove(0);
            stopPoints.add(lastProgress);
        }
        pageSlider.setStopPoints(stopPoints);
        pageSlider.setStopPointIcon(R.drawable.ic_stop_point);
    }

    /**
     * Only the exact language code "ar" counts. Missing book info or an empty language gives
     * false.
     */
    public final boolean isArabic() {
        IxtaraFileInfo info = bookInfo;
        if (info == null) {
            return false;
        }
        if (info.language.isEmpty()) {
            return false;
        }
        return bookInfo.language.equals("ar");
    }

    /**
     * The button's page number comes from the stack's top entry, or 0 when the stack is empty. The
     * slide-in waits 400 ms here, compared with 200 ms when pushing.
     */
    public final void showUndoFor(int offset) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        Integer previous = undoStack.peek();
        undoText.setVisibility(View.GONE);
        // The undo button's side is decided by comparing the top of the stack, where the next undo
        // returns to, with the offset just returned to.
        if (previous != null && previous.intValue() < offset) {
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            styleUndoRight();
            new Handler().postDelayed(this::animateUndoFromRight, 400L);
        } else {
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            styleUndoLeft();
            new Handler().postDelayed(this::animateUndoFromLeft, 400L);
        }
        undoText.setLayoutParams(params);
        Integer pageNumber = previous == null ? 0 : pageNumberForOffset(previous.intValue());
        undoText.setText(String.format(Locale.getDefault(), "%s %d", getString(R.string.page), pageNumber));
    }

    /**
     * Hides the button and sets right-hand gravity on the caller's params; the caller applies the
     * params. The button slides in from the right after 200 ms.
     */
    public final void showUndoRight(FrameLayout.LayoutParams params) {
        undoText.setVisibility(View.GONE);
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        styleUndoRight();
        new Handler().postDelayed(this::animateUndoFromRight, 200L);
    }

    /**
     * The left-hand version of showUndoRight, with the same 200 ms delay.
     */
    public final void showUndoLeft(FrameLayout.LayoutParams params) {
        undoText.setVisibility(View.GONE);
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        styleUndoLeft();
        new Handler().postDelayed(this::animateUndoFromLeft, 200L);
    }

    /**
     * Loads the slide-in animation with the context; the button is made visible first so the
     * animation can be seen.
     */
    public final void animateUndoFromRight() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.move_in_right);
        undoText.setVisibility(View.VISIBLE);
        undoText.startAnimation(animation);
    }

    public final void animateUndoFromLeft() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.move_in_left);
        undoText.setVisibility(View.VISIBLE);
        undoText.startAnimation(animation);
    }

    /**
     * Hides all four mode tiles and shows only the chosen one. The adapter rebinds its pages in
     * the new colours, and the progress bar, pager and root view are repainted. A visible undo
     * button or sync panel is restyled for its side: an x of 0 means it sits against the left
     * edge.
     */
    public final void setColorMode(View selector, ReaderColors colors) {
        greenSelector.setVisibility(View.INVISIBLE);
        darkSelector.setVisibility(View.INVISIBLE);
        lightSelector.setVisibility(View.INVISIBLE);
        brownSelector.setVisibility(View.INVISIBLE);
        selector.setVisibility(View.VISIBLE);
        pagerAdapter.setColors(colors);
        pagerAdapter.notifyDataSetChanged();
        colorTheme = colors;
        notifyStyleChanged();
        readerProgress.setColors(colorTheme);
        readerProgress.invalidate();
        pager.setBackgroundColor(colorTheme.getBackgroundColor());
        View root = getView();
        if (root != null) {
            root.setBackgroundColor(colors.getBackgroundColor());
        }
        if (undoText.getVisibility() == View.VISIBLE) {
            if (undoText.getX() == 0.0) {
                styleUndoLeft();
            } else {
                styleUndoRight();
            }
        }
        if (syncPanel.getVisibility() == View.VISIBLE) {
            if (syncPanel.getX() == 0.0) {
                styleSyncLeft();
            } else {
                styleSyncRight();
            }
        }
        notifyStyleChanged();
    }

    /**
     * Sets the right-pointing undo background and text colour for the current colour mode. Without
     * a context it returns, and an unlisted mode changes nothing.
     */
    public final void styleUndoRight() {
        if (getContext() == null) {
            return;
        }
        switch (colorTheme) {
            case LIGHT:
                undoText.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_undo_brand, null));
                undoText.setTextColor(ResourcesCompat.getColor(getResources(), R.color.fixed_white, null));
                break;
            case DARK:
                undoText.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_undo_light_brand,
                        null));
                undoText.setTextColor(ResourcesCompat.getColor(getResources(), R.color.fixed_accent_light_brand,
                        null));
                break;
            case BROWN:
                undoText.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_undo_brown, null));
                undoText.setTextColor(ResourcesCompat.getColor(getResources(), R.color.fixed_accent_brown, null));
                break;
            case GREEN:
                undoText.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_undo_green, null));
                undoText.setTextColor(ResourcesCompat.getColor(getResources(), R.color.fixed_accent_green, null));
                break;
            default:
                break;
        }
    }

    /**
     * The left-pointing counterpart of styleUndoRight, with the same text colour for each mode.
     */
    public final void styleUndoLeft() {
        if (getContext() == null) {
            return;
        }
        switch (colorTheme) {
            case LIGHT:
                undoText.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_undo_brand_left,
                        null));
                undoText.setTextColor(ResourcesCompat.getColor(getResources(), R.color.fixed_white, null));
                break;
            case DARK:
                undoText.setBackground(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.ic_undo_light_brand_left, null));
                undoText.setTextColor(ResourcesCompat.getColor(getResources(), R.color.fixed_accent_light_brand,
                        null));
                break;
            case BROWN:
                undoText.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_undo_brown_left,
                        null));
                undoText.setTextColor(ResourcesCompat.getColor(getResources(), R.color.fixed_accent_brown, null));
                break;
            case GREEN:
                undoText.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_undo_green_left,
                        null));
                undoText.setTextColor(ResourcesCompat.getColor(getResources(), R.color.fixed_accent_green, null));
                break;
            default:
                break;
        }
    }

    /**
     * Sets the sync panel's right-hand background for each colour mode. Unlike the undo styling,
     * it does not check for a context.
     */
    public final void styleSyncRight() {
        switch (colorTheme) {
            case LIGHT:
                syncPanel.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sync_brand_right,
                        null));
                break;
            case DARK:
                syncPanel.setBackground(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.ic_sync_light_brand_right, null));
                break;
            case BROWN:
                syncPanel.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sync_brown_right,
                        null));
                break;
            case GREEN:
                syncPanel.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sync_green_right,
                        null));
                break;
            default:
                break;
        }
    }

    public final void styleSyncLeft() {
        switch (colorTheme) {
            case LIGHT:
                syncPanel.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sync_brand_left,
                        null));
                break;
            case DARK:
                syncPanel.setBackground(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.ic_sync_light_brand_left, null));
                break;
            case BROWN:
                syncPanel.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sync_brown_left,
                        null));
                break;
            case GREEN:
                syncPanel.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sync_green_left,
                        null));
                break;
            default:
                break;
        }
    }

    /**
     * The more item's action view supplies the icon that opens the more menu. The font settings
     * item gets a fixed content description string.
     */
    public final void setupMenu(Menu menu) {
        View actionView = menu.findItem(R.id.action_more).getActionView();
        if (actionView == null) {
            return;
        }
        ImageView moreIcon = actionView.findViewById(R.id.imageView);
        moreIcon.setContentDescription(getResources().getString(R.string.more));
        moreIcon.setOnClickListener(this::toggleMoreMenu);
        menu.findItem(R.id.ab_font_settings)
                .setContentDescription("\u0627\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u062e\u0637");
    }

    /**
     * Loads the stored reading session, if there is one. Only when a stats listener is set is the
     * session delivered and its row deleted by uuid. Without a listener the row stays in the
     * database for a later call. JSON errors are logged and ignored.
     */
    public final void sendSessionToApp() {
        try {
            ReadingSession session = BookDatabase.getInstance(getContext()).loadSession();
            if (session == null) {
                return;
            }
            StatsSessionListener listener = statsListener;
            if (listener != null) {
                listener.onReadingSessionEnd(session);
                BookDatabase database = BookDatabase.getInstance(getContext());
                String uuid = session.getUuid();
                SQLiteDatabase writableDatabase = database.getWritableDatabase();
                if (writableDatabase != null) {
                    writableDatabase.delete("reading_sessions", "uuid = ?", new String[]{uuid});
                }
            }
        } catch (JSONException e) {
            Log.e("EPUBFragment", "sendSessionToApp: ", e);
        }
    }

    /**
     * When the shown chapter differs from the audio's, the reader jumps to the audio chapter's
     * start plus the event offset; otherwise it jumps to audioOffset. Neither jump is remembered
     * for undo. The player then seeks within the page, for example to word 1530 on a page starting
     * at 1400, which is 130.
     */
    public final void onSyncPanelClicked(AudioPositionEvent event, View view) {
        int chapterStart = this.audioChapterStart;
        if (pagerAdapter.chapterAt(currentPosition).startOffset != chapterStart) {
            goToOffset(chapterStart + event.offset, false);
        } else {
            goToOffset(audioOffset, false);
        }
        AudioPlayerService service = audioPlayer;
        if (service != null) {
            service.seekFromPage(audioOffset - audioPageStart);
        }
        syncPanel.setVisibility(View.GONE);
    }

    /**
     * Other panels close first. Opening the menu cancels any pending automatic hide of the chrome,
     * so the menu stays on screen.
     */
    public final void toggleMoreMenu(View view) {
        settingsDialog.setVisibility(View.INVISIBLE);
        volumeView.setVisibility(View.INVISIBLE);
        speedPanel.setVisibility(View.INVISIBLE);
        if (moreMenu.getVisibility() == View.VISIBLE) {
            moreMenu.setVisibility(View.GONE);
        } else {
            ReaderChrome chrome = this.readerChrome;
            if (chrome != null) {
                chrome.handler.removeCallbacks(chrome.hideTask);
            }
            moreMenu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Option 0 searches the book, option 1 searches Wikipedia, and any other option runs a web
     * search. For Wikipedia, the English site is used only when every character of the lowercased
     * query is a Latin letter.
     */
    public final void onSearchOptionChosen(String query, DialogInterface dialog, int which) {
        if (which != 0) {
            if (which == 1) {
                char[] chars = query.toLowerCase().toCharArray();
                for (char c : chars) {
                    // Anything but a Latin letter sends the query to the Arabic Wikipedia
                    if ((c < 'A' || c > 'Z') && (c < 'a' || c > 'z') || c == ' ') {
                        String url = "http://ar.wikipedia.org/w/index.php?search=".concat(Uri.encode(query));
                        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                        return;
                    }
                }
                String url = "http://en.wikipedia.org/w/index.php?search=".concat(Uri.encode(query));
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                return;
            }
            String url = "https://www.google.com/search?q=" + Uri.encode(query);
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
        } else {
            searchInBook(query);
        }
    }

    /**
     * An empty stack does nothing. Otherwise the top offset is popped, the button is redrawn for
     * the next entry if one remains, and the stop points are trimmed. Once the stack is empty the
     * button is disabled and hidden. The jump back is not pushed again.
     */
    public final void onUndoClicked(View view) {
        int offset;
        if (undoStack.isEmpty()) {
            offset = -1;
        } else {
            offset = undoStack.pop();
            if (!undoStack.isEmpty()) {
                showUndoFor(offset);
            }
            // stopPoints mirrors the newest five undo entries as slider stop points. When five or
            // more entries remain on the stack, the oldest of that window is added back at the
            // front.
            if (undoStack.size() < 5 && !stopPoints.isEmpty()) {
                stopPoints.remove(stopPoints.get(stopPoints.size() - 1));
            } else {
                if (!stopPoints.isEmpty()) {
                    stopPoints.remove(stopPoints.get(stopPoints.size() - 1));
                }
                if (undoStack.size() >= 5) {
                    // A restored stop point is the undo entry's offset as a percentage of the book
                    // length, counted from the other end. For example, offset 2500 in a
                    // 10000-character book gives 100 − 25 = 75.
                    int index = undoStack.size() - 5;
                    int progress = 100 - (int) (new ArrayList<>(undoStack).get(index).intValue() * 100.0F
                            / fileInfo.length);
                    stopPoints.add(0, Integer.valueOf(progress));
                }
            }
            pageSlider.setStopPoints(stopPoints);
            pageSlider.setStopPointIcon(R.drawable.ic_stop_point);
            if (undoStack.isEmpty()) {
                undoText.setOnClickListener(null);
                undoText.setClickable(false);
                undoText.setVisibility(View.GONE);
            }
        }
        if (offset == -1) {
            return;
        }
        ReaderChrome chrome = this.readerChrome;
        if (chrome != null) {
            chrome.handler.removeCallbacks(chrome.hideTask);
        }
        goToOffset(offset, false);
    }

    /**
     * Moves without animation. With a player present, a page holding the sample-end marker text
     * stops playback at its end and broadcasts AudioStopEvent. Otherwise, in a chapter with audio
     * sync, the player is set to follow again.
     */
    public final void showPage(int item) {
        pager.setCurrentItem(item, false);
        if (audioPlayer != null) {
            ReaderPagerAdapter adapter = pagerAdapter;
            int currentItem = pager.getCurrentItem();
            BookData book;
            ChapterPageIndex pages;
            String text = (book = adapter.book) != null && (pages = book.index) != null
                    ? pages.getPageText(currentItem).toString()
                    : "";
            // text that closes a book sample
            if (text.contains("\u0646\u0647\u0627\u064a\u0629 \u0639\u064a\u0646\u0629 \u0627\u0644\u0643\u062a\u0627\u0628")) {
                audioPlayer.stopAtEnd();
                EventBus.getDefault().post(new AudioStopEvent());
            } else if (pagerAdapter.chapterAt(currentPosition).hasAudioSync) {
                audioPlayer.setFollowing(true);
            }
        }
    }

    /**
     * When the page starts a chapter, the pending seek is -1. Otherwise it is the page's offset
     * within the chapter, for example a page at 1400 in a chapter starting at 1000 gives 400.
     * Books with audio sync stream their audio unless it is on the device; other books always use
     * open.
     */
    public final void startAudio() {
        if (audioPlayer != null) {
            int pageStart = pagerAdapter.pageStartOffset(pager.getCurrentItem());
            int chapterStart = pagerAdapter.chapterAt(pageStart).startOffset;
            if (pageStart == chapterStart) {
                audioPlayer.setPendingSeek(-1);
            } else {
                audioPlayer.setPendingSeek(pageStart - chapterStart);
            }
            // AudioStopEvent is posted for any chapter whose sync mode is not "none".
            if (!pagerAdapter.chapterAt(pageStart).syncMode.equals("none")) {
                EventBus.getDefault().post(new AudioStopEvent());
            }
            audioPlayer.setChapterIndex(pagerAdapter.chapterIndexAt(currentPosition));
            IxtaraFileInfo info = bookInfo;
            // Books with audio sync stream unless their audio is on the device. Other books always
            // use open.
            if (info != null && info.hasAudioSync) {
                if (ZipBookReader.hasAudioBook(bookPath)) {
                    audioPlayer.open(bookPath, password, currentPosition, bookId, bookTitle);
                } else {
                    audioPlayer.openStream(bookPath, password, currentPosition, bookId, bookTitle);
                }
            } else {
                audioPlayer.open(bookPath, password, currentPosition, bookId, bookTitle);
            }
        }
    }

    /**
     * Toggles the speed panel and closes the volume, settings and more panels. It cancels the
     * chrome's pending hide so the panel is not hidden under the user.
     */
    public final void toggleSpeedPanel(View view) {
        View panel = speedPanel;
        int visibility;
        if (panel.getVisibility() == View.VISIBLE) {
            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;
        }
        panel.setVisibility(visibility);
        ReaderChrome chrome = this.readerChrome;
        if (chrome != null) {
            chrome.handler.removeCallbacks(chrome.hideTask);
        }
        volumeView.setVisibility(View.INVISIBLE);
        settingsDialog.setVisibility(View.INVISIBLE);
        moreMenu.setVisibility(View.INVISIBLE);
    }

    /**
     * The slider is reset from the actual stream volume each time, so a volume changed elsewhere
     * shows correctly when the panel opens.
     */
    public final void toggleVolumePanel(View view) {
        volumeSeek.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        View panel = volumeView;
        int visibility;
        if (panel.getVisibility() == View.VISIBLE) {
            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;
        }
        panel.setVisibility(visibility);
        speedPanel.setVisibility(View.GONE);
        settingsDialog.setVisibility(View.INVISIBLE);
        moreMenu.setVisibility(View.INVISIBLE);
    }

    /**
     * While playing, this only pauses. Otherwise it records the shown chapter and page. In another
     * chapter than the audio's, it seeks to that chapter, or for a synced chapter stops the
     * service and starts it again after 500 ms. In the same chapter it seeks to the page's first
     * word if the page changed, then resumes.
     */
    public final void togglePlayback(View view) {
        if (audioPlayer != null && getContext() != null) {
            if (audioPlayer.isPlaying()) {
                audioPlayer.togglePlayback();
            } else {
                int chapterIndex = pagerAdapter.chapterIndexAt(currentPosition);
                Chapter chapter = pagerAdapter.chapterAt(currentPosition);
                this.currentChapterStart = chapter.startOffset;
                int pageStart = pagerAdapter.pageStartOffset(pager.getCurrentItem());
                currentPageStart = pageStart;
                int chapterStart = this.currentChapterStart;
                if (chapterStart != audioChapterStart) {
                    if (!chapter.hasAudioSync) {
                        audioPlayer.seekToChapterPosition(chapterIndex);
                    } else {
                        audioPlayer.stopAndClear();
                        Intent intent = new Intent(getActivity(), AudioPlayerService.class);
                        intent.setAction("stop");
                        getContext().startService(intent);
                        if (getContext() != null && getActivity() != null) {
                            audioPlayer = ReaderManager.getInstance().getAudioSyncService();
                            startAudioDelayed();
                        }
                    }
                } else {
                    if (pageStart != audioPageStart) {
                        audioPlayer.seekToWord(pageStart - chapterStart);
                    }
                    audioPlayer.togglePlayback();
                }
            }
        }
    }

    /**
     * Closes the volume panel and cancels the chrome's pending automatic hide.
     */
    public final void hideVolumePanel(View view) {
        volumeView.setVisibility(View.GONE);
        ReaderChrome chrome = this.readerChrome;
        if (chrome != null) {
            chrome.handler.removeCallbacks(chrome.hideTask);
        }
    }

    /**
     * Steps up by 2 and stops at 34, so 32 becomes 34 and the next tap returns at once. The new
     * size is also stored as preferred, so the next refreshSettingsPanel keeps it. Pages are
     * repaginated from currentPosition.
     */
    public final void increaseFontSize(View view) {
        int size = fontSize;
        if (size >= 34) {
            return;
        }
        fontSize = size + 2;
        preferredFontSize = fontSize;
        updateSizeButtons();
        styleChanged = true;
        ReaderPagerAdapter adapter = pagerAdapter;
        int position = currentPosition;
        int newSize;
        adapter.textSize = newSize = fontSize;
        adapter.textView.setTextSize(newSize);
        adapter.repaginate(position);
        fontSizeLabel.setText(String.valueOf(fontSize));
        notifyStyleChanged();
    }

    /**
     * Steps down by 2 and stops at 10. Otherwise it works like increaseFontSize.
     */
    public final void decreaseFontSize(View view) {
        int size = fontSize;
        if (size <= 10) {
            return;
        }
        fontSize = size - 2;
        preferredFontSize = fontSize;
        updateSizeButtons();
        styleChanged = true;
        ReaderPagerAdapter adapter = pagerAdapter;
        int position = currentPosition;
        int newSize;
        adapter.textSize = newSize = fontSize;
        adapter.textView.setTextSize(newSize);
        adapter.repaginate(position);
        fontSizeLabel.setText(String.valueOf(fontSize));
        notifyStyleChanged();
    }

    /**
     * preferredSpacing is set first because refreshSettingsPanel copies it back into spacingMode.
     * Index 2 selects the font's third line-spacing multiplier, and pages are repaginated from
     * currentPosition.
     */
    public final void setLargeSpacing(View view) {
        styleChanged = true;
        int spacing = 2;
        spacingMode = 2;
        preferredSpacing = 2;
        ReaderPagerAdapter adapter = pagerAdapter;
        int position = currentPosition;
        adapter.lineSpacingIndex = spacing;
        adapter.textView.setLineSpacing(0.0F, adapter.font.getLineSpaceMultiplier()[spacing]);
        adapter.repaginate(position);
        refreshSettingsPanel();
        notifyStyleChanged();
    }

    /**
     * The same as setLargeSpacing with index 0.
     */
    public final void setSmallSpacing(View view) {
        styleChanged = true;
        int spacing = 0;
        spacingMode = 0;
        preferredSpacing = 0;
        ReaderPagerAdapter adapter = pagerAdapter;
        int position = currentPosition;
        adapter.lineSpacingIndex = spacing;
        adapter.textView.setLineSpacing(0.0F, adapter.font.getLineSpaceMultiplier()[spacing]);
        adapter.repaginate(position);
        refreshSettingsPanel();
        notifyStyleChanged();
    }

    /**
     * The same as setLargeSpacing with index 1, which is also the default preferred spacing.
     */
    public final void setMediumSpacing(View view) {
        styleChanged = true;
        int spacing = 1;
        spacingMode = 1;
        preferredSpacing = 1;
        ReaderPagerAdapter adapter = pagerAdapter;
        int position = currentPosition;
        adapter.lineSpacingIndex = spacing;
        adapter.textView.setLineSpacing(0.0F, adapter.font.getLineSpaceMultiplier()[spacing]);
        adapter.repaginate(position);
        refreshSettingsPanel();
        notifyStyleChanged();
    }

    /**
     * Hides the chrome and hands the book, position, marks, scale and save state to the activity's
     * full player. This needs the host activity to be a ReaderActivity.
     */
    public final void openAudioPlayer(View view) {
        if (getActivity() == null) {
            return;
        }
        ReaderChrome chrome = this.readerChrome;
        if (chrome != null) {
            chrome.hide();
        }
        ((ReaderActivity) getActivity()).openPlayer(bookPath, password, bookId, bookTitle, coverUrl, currentPosition,
                notesAndMarks, scaleFactor, saveState, canDownload);
    }

    /**
     * Stops the player and sends a "stop" action to the service. The sync panel is hidden and its
     * pending state cleared, so it does not come back with the chrome.
     */
    public final void closePlayer(View view) {
        AudioPlayerService service = audioPlayer;
        if (service != null) {
            service.stopAndClear();
            Intent intent = new Intent(getActivity(), AudioPlayerService.class);
            intent.setAction("stop");
            if (getContext() != null) {
                getContext().startService(intent);
            }
        }
        syncPanel.setVisibility(View.GONE);
        syncShown = false;
        // The footer goes with its audio; a synced chapter's page brings both back.
        playerFooter.setVisibility(View.GONE);
        audioPlayer = null;
    }

    /**
     * The order matters. Launchers are registered before anything can launch. Every view is found
     * before setupPlayer and bindClicks use them. verticalMode and pageChangeListener are set
     * before setupPager reads them. refreshSettingsPanel runs only after the save and download
     * buttons are settled.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reader, container, false);
        // The book opens at the position the host gave.
        bookIndex = currentPosition;
        if (getActivity() != null) {
            mAmbientService = ReaderManager.getInstance().getAmbientSoundService();
        }
        AmbientSoundService service = mAmbientService;
        if (service != null) {
            service.resume();
        }
        // Book info is read once here and cached for isArabic and startAudio.
        registerLaunchers();
        bookInfo = ZipBookReader.readBookInfo(bookPath);
        readerProgress = view.findViewById(R.id.fragment_reader_ixtaraProgressBar);
        navBar = view.findViewById(R.id.book_navigation_bar);
        searchButton = view.findViewById(R.id.search);
        progressFooter = view.findViewById(R.id.progress_footer);
        tocText = view.findViewById(R.id.toc_text);
        pageNumberLabel = view.findViewById(R.id.page_number_tv);
        remainingLabel = view.findViewById(R.id.remaining_pages_tv);
        bookmarkIcon = view.findViewById(R.id.ab_bookmark);
        pageSlider = view.findViewById(R.id.page_slider);
        settingsDialog = view.findViewById(R.id.settings_dialog);
        moreMenu = view.findViewById(R.id.more_menu);
        pager = view.findViewById(R.id.reader);
        loadingProgress = view.findViewById(R.id.loading_progress);
        undoText = view.findViewById(R.id.undo);
        coverBg = view.findViewById(R.id.cover_bg);
        coverBg2 = view.findViewById(R.id.cover_bg_2);
        footerColor = view.findViewById(R.id.footer_color);
        playerFooterColor = view.findViewById(R.id.player_footer_color);
        greenSelector = view.findViewById(R.id.settings_mode_green_selected);
        darkSelector = view.findViewById(R.id.settings_mode_black_selected);
        lightSelector = view.findViewById(R.id.settings_mode_white_selected);
        brownSelector = view.findViewById(R.id.settings_mode_brown_selected);
        lightLabel = view.findViewById(R.id.settings_mode_light);
        brownLabel = view.findViewById(R.id.settings_mode_brown);
        greenLabel = view.findViewById(R.id.settings_mode_green);
        darkLabel = view.findViewById(R.id.settings_mode_dark);
        saveLabel = view.findViewById(R.id.action_save_label);
        saveIcon = view.findViewById(R.id.action_save_icon);
        saveButton = view.findViewById(R.id.action_save);
        downloadButton = view.findViewById(R.id.action_download_book);
        justifyIcon = view.findViewById(R.id.justified);
        unjustifyIcon = view.findViewById(R.id.unjustified);
        smallSpaceIcon = view.findViewById(R.id.small_space);
        mediumSpaceIcon = view.findViewById(R.id.medium_space);
        largeSpaceIcon = view.findViewById(R.id.large_space);
        horizontalScrollIcon = view.findViewById(R.id.horizontal_scroll);
        verticalScrollIcon = view.findViewById(R.id.vertical_scroll);
        brightnessSeek = view.findViewById(R.id.brightness_seek_bar);
        brightnessOverlay = view.findViewById(R.id.brightness_opacity);
        fontSpinner = view.findViewById(R.id.settings_change_font);
        decrementButton = view.findViewById(R.id.decrement_size_button);
        incrementButton = view.findViewById(R.id.increment_size_button);
        fontSizeLabel = view.findViewById(R.id.font_size_label);
        syncPanel = view.findViewById(R.id.syn_audio);
        syncPanel.setVisibility(View.GONE);
        playerFooter = view.findViewById(R.id.player_footer);
        playerClose = view.findViewById(R.id.player_close);
        volumeIcon = view.findViewById(R.id.player_volume);
        speedLabel = view.findViewById(R.id.player_speedup);
        playToggle = view.findViewById(R.id.player_play_toggle);
        volumeView = view.findViewById(R.id.volume_view);
        volumeSeek = view.findViewById(R.id.volume_seek_bar);
        speedPanel = view.findViewById(R.id.speed_clicked);
        // Read before setupPager so the posted loadBook lays pages out in the saved direction.
        verticalMode = ReaderSettings.getInstance(getContext()).verticalScroll;
        setupPlayer(view);
        prepareFooterAnimations();
        // pageChangeListener is created here, before setupPager registers it on the pager.
        initialPage = pager.getCurrentItem();
        pageChangeListener = new PageChangeCallback(this);
        sendSessionToApp();
        setupPager();
        if (getContext() != null) {
            String cover = coverUrl;
            if (cover != null && !cover.isEmpty()) {
                // A cover URL that does not start with "http" is treated as a local file path and
                // loaded only if the file exists. Both background images get the cover blurred
                // with radius 100. With no cover at all, both footers fall back to dark grey.
                if (!coverUrl.startsWith("http")) {
                    File file = new File(coverUrl);
                    if (file.exists()) {
                        Picasso.get().load(file).transform(new BlurTransformation(getContext(), 100)).into(coverBg);
                        Picasso.get().load(file).transform(new BlurTransformation(getContext(), 100)).into(coverBg2);
                    }
                } else if (getContext() != null) {
                    Picasso.get().load(coverUrl).transform(new BlurTransformation(getContext(), 100)).into(coverBg);
                    Picasso.get().load(coverUrl).transform(new BlurTransformation(getContext(), 100)).into(coverBg2);
                }
            } else {
                footerColor.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.dark_grey, null));
                playerFooterColor.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.dark_grey,
                        null));
            }
        }
        ActionBar supportActionBar;
        if (getActivity() != null
                && (supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar()) != null) {
            supportActionBar.setDisplayShowTitleEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_forward);
        }
        pageSlider.setOnSeekBarChangeListener(new PageSeekListener(this));
        updateSaveButton();
        // The download action shows only when downloads are allowed, book info exists, the book
        // has audio sync, it is not a sample, and its audio is not already on the device.
        if (!canDownload) {
            downloadButton.setVisibility(View.GONE);
        } else {
            IxtaraFileInfo info = ZipBookReader.readBookInfo(bookPath);
            if (info == null) {
                downloadButton.setVisibility(View.GONE);
            } else if (!info.hasAudioSync) {
                downloadButton.setVisibility(View.GONE);
            } else if (info.isSample) {
                downloadButton.setVisibility(View.GONE);
            } else if (ZipBookReader.hasAudioBook(bookPath)) {
                downloadButton.setVisibility(View.GONE);
            } else {
                downloadButton.setVisibility(View.VISIBLE);
            }
        }
        // The more menu's background is sized by how many of its two optional buttons are visible:
        // none, both, or one.
        if (downloadButton.getVisibility() == View.GONE && saveButton.getVisibility() == View.GONE) {
            moreMenu.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.more_menu_bg_small, null));
        } else if (downloadButton.getVisibility() != View.GONE && saveButton.getVisibility() != View.GONE) {
            moreMenu.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.more_menu_bg_large, null));
        } else {
            moreMenu.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.more_menu_bg_medium, null));
        }
        ReaderListener listener = readerListener;
        if (listener != null) {
            listener.onUpdateLastOpened(System.currentTimeMillis() / 1000L);
        }
        refreshSettingsPanel();
        requireActivity().addMenuProvider(new ReaderMenuProvider(this));
        bindClicks(view);
        setupFontSpinner();
        return view;
    }

    /**
     * Dispatches the action-bar and more-menu buttons bound in bindClicks. Most more-menu actions
     * close the menu after acting.
     */
    @Override
    public final void onClick(View view) {
        int id = view.getId();
        if (id == R.id.ab_bookmark) {
            int currentItem = pager.getCurrentItem();
            ReaderPageFragment page = (ReaderPageFragment) pagerAdapter.fragments.get(currentItem);
            // The bookmark is toggled only when the fragment stored for the current item reports
            // that same position, so a recycled fragment is not edited.
            if (page != null && currentItem == page.position) {
                // type 1 marks a bookmark: remove the page's bookmark, or add one
                ListIterator iterator = page.highlights.listIterator();
                boolean found = false;
                while (iterator.hasNext()) {
                    if (((NotesAndMarks) iterator.next()).getType() == NotesAndMarks.TYPE_BOOKMARK) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    // the host's list loses the bookmark too
                    notesAndMarks.remove(iterator.previous());
                    // previous() returns the bookmark just matched by next(), and
                    // iterator.remove() then takes it out of the page's own list.
                    iterator.remove();
                } else {
                    LinkedList marks = page.highlights;
                    int start = page.offset;
                    // A new bookmark starts and ends at the page's start offset, and its text is
                    // the page's whole text.
                    marks.add(new NotesAndMarks(start, start, NotesAndMarks.TYPE_BOOKMARK, page.getTextBetween(0, page.textView.length()), 0, 0));
                }
                page.syncHighlights();
            }
            if (pagerAdapter.isBookmarked(currentItem)) {
                bookmarkIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.ic_filled_bookmark, null));
            } else {
                bookmarkIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ab_bookmark,
                        null));
            }
            ReaderChrome chrome = this.readerChrome;
            if (chrome != null) {
                chrome.hide();
            }
        } else if (id == R.id.toc_text) {
            TabsActivity.setBookPath(bookPath);
            TabsActivity.setTabList(notesAndMarks);
            Intent intent = new Intent(getActivity(), TabsActivity.class);
            tocLauncher.launch(intent);
        } else if (id == R.id.action_book_details) {
            ReaderListener listener = readerListener;
            if (listener != null) {
                listener.onBookDetailsCLicked();
            }
            moreMenu.setVisibility(View.GONE);
        } else if (id == R.id.action_save) {
            // The shown state flips before the listener is told, and a disabled state is never
            // changed. The listener is called with currentPosition either way.
            if (saveState == ReaderBuilder.SAVE_STATE_SAVED) {
                saveState = ReaderBuilder.SAVE_STATE_NOT_SAVED;
            } else if (saveState == ReaderBuilder.SAVE_STATE_NOT_SAVED) {
                saveState = ReaderBuilder.SAVE_STATE_SAVED;
            }
            updateSaveButton();
            ReaderListener listener = readerListener;
            if (listener != null) {
                listener.onSaveBookClicked(currentPosition);
            }
            moreMenu.setVisibility(View.GONE);
        } else if (id == R.id.action_notes_and_marks) {
            TabsActivity.setBookPath(bookPath);
            TabsActivity.setTabList(notesAndMarks);
            Intent intent = new Intent(getActivity(), TabsActivity.class);
            // Opens the same TabsActivity with extra type 222. Its result comes back through
            // tocLauncher like a table-of-contents pick.
            intent.putExtra("type", 222);
            tocLauncher.launch(intent);
            moreMenu.setVisibility(View.GONE);
        } else if (id == R.id.action_download_book) {
            ReaderListener listener = readerListener;
            if (listener != null) {
                listener.onDownloadBook();
            }
            moreMenu.setVisibility(View.GONE);
        } else if (id == R.id.action_settings) {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            settingsLauncher.launch(intent);
            moreMenu.setVisibility(View.GONE);
        } else if (id == R.id.action_ambient_sound) {
            AmbientSoundDialog dialog = new AmbientSoundDialog();
            // The service may bind after onCreateView; taken here, onStop pauses the sounds.
            mAmbientService = ReaderManager.getInstance().getAmbientSoundService();
            ambientDialog = dialog;
            dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            if (getActivity() != null) {
                ambientDialog.show(getActivity().getSupportFragmentManager(), "tag");
            }
            moreMenu.setVisibility(View.GONE);
        } else if (id == R.id.action_share) {
            ReaderListener listener = readerListener;
            if (listener != null) {
                listener.onShareBook();
            }
            moreMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Disabling swipes takes effect at once, while re-enabling waits 500 ms.
     */
    public final void setSwipeEnabled(boolean enabled) {
        if (enabled) {
            new Handler().postDelayed(() -> pager.setUserInputEnabled(true), 500L);
        } else {
            pager.setUserInputEnabled(false);
        }
    }

    /**
     * Called by the activity once readerChrome is set: the chrome reports its visibility here.
     */
    @Override
    public final void attachController() {
        readerChrome.listener = this;
    }

    @Override
    public final void onPause() {
        super.onPause();
        AmbientSoundDialog dialog = this.ambientDialog;
        if (dialog != null && dialog.isVisible()) {
            this.ambientDialog.dismiss();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        AmbientSoundService service = mAmbientService;
        if (service != null) {
            service.pause();
        }
    }

    @Override
    public final void onStart() {
        // Registration lets the audio events reach the onEvent methods. Any ambient service
        // already taken resumes.
        super.onStart();
        EventBus.getDefault().register(this);
        AmbientSoundService service = mAmbientService;
        if (service != null) {
            service.resume();
        }
    }

    @Override
    public final void onVisibilityChanged(boolean visible) {
        if (visible) {
            TranslateAnimation slideIn = this.slideInAnim;
            if (progressFooter.getVisibility() == View.GONE && slideIn != null) {
                progressFooter.startAnimation(slideIn);
            }
            progressFooter.setVisibility(View.VISIBLE);
            if (!undoStack.isEmpty()) {
                undoText.setVisibility(View.VISIBLE);
            }
            if (syncShown) {
                syncPanel.setVisibility(View.VISIBLE);
            }
        } else {
            settingsDialog.setVisibility(View.INVISIBLE);
            moreMenu.setVisibility(View.INVISIBLE);
            volumeView.setVisibility(View.INVISIBLE);
            speedPanel.setVisibility(View.INVISIBLE);
            TranslateAnimation slideOut = this.slideOutAnim;
            if (progressFooter.getVisibility() == View.VISIBLE && slideOut != null) {
                progressFooter.startAnimation(slideOut);
            }
            progressFooter.setVisibility(View.GONE);
            undoText.setVisibility(View.GONE);
            syncPanel.setVisibility(View.GONE);
            FragmentActivity activity = getActivity();
            InputMethodManager inputMethodManager;
            if (activity != null
                    && (inputMethodManager = (InputMethodManager) activity.getSystemService("input_method")) != null) {
                inputMethodManager.hideSoftInputFromWindow(pager.getWindowToken(), 0);
            }
            ReaderChrome chrome = this.readerChrome;
            if (chrome != null) {
                chrome.handler.removeCallbacks(chrome.hideTask);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AudioPositionEvent event) {
        ReaderPagerAdapter adapter = pagerAdapter;
        int chapterIndex = event.chapterIndex;
        Chapter[] chapters = adapter.book.toc;
        int index = 0;
        int chapterStart;
        while (true) {
            // An event for an index past the end leaves chapterStart at -1.
            if (index >= chapters.length) {
                chapterStart = -1;
                break;
            }
            if (index == chapterIndex) {
                chapterStart = chapters[index].startOffset;
                break;
            }
            index++;
        }
        this.audioChapterStart = chapterStart;
        // For example, a chapter starting at 5000 with an event offset of 230 gives an audioOffset
        // of 5230.
        int offset = event.offset + chapterStart;
        this.audioOffset = offset;
        ReaderPagerAdapter current = pagerAdapter;
        current.pendingHighlight = offset;
        audioPageStart = current.pageStartOffset(current.pageIndexForOffset(offset));
        this.currentPageStart = pagerAdapter.pageStartOffset(pager.getCurrentItem());
        int chapterOffset = pagerAdapter.chapterAt(currentPosition).startOffset;
        currentChapterStart = chapterOffset;
        // On a chapter change, a different shown chapter restarts the audio service after 500 ms.
        // The same chapter seeks to the shown page's first word if the page differs, and the
        // player stops following. No highlighting happens for this event.
        if (event.chapterChanged) {
            if (chapterOffset != this.audioChapterStart) {
                audioPlayer.stopAndClear();
                audioPlayer.stopSelf();
                if (getContext() != null && getActivity() != null) {
                    audioPlayer = ReaderManager.getInstance().getAudioSyncService();
                    startAudioDelayed();
                }
            } else {
                int pageStart = this.currentPageStart;
                if (pageStart != audioPageStart) {
                    audioPlayer.seekToWord(pageStart - chapterOffset);
                }
                audioPlayer.setFollowing(false);
            }
            return;
        }
        // A requested seek does what onSyncPanelClicked does and then clears the player's
        // dirty-offset flag.
        if (event.seekRequested) {
            int audioStart = this.audioChapterStart;
            if (pagerAdapter.chapterAt(currentPosition).startOffset != audioStart) {
                goToOffset(audioStart + event.offset, false);
            } else {
                goToOffset(this.audioOffset, false);
            }
            AudioPlayerService service = audioPlayer;
            if (service != null) {
                service.seekFromPage(this.audioOffset - audioPageStart);
            }
            syncPanel.setVisibility(View.GONE);
            audioPlayer.clearOffsetDirty();
        }
        int pageStart = pagerAdapter.pageStartOffset(pager.getCurrentItem());
        int pageEnd = currentPageText.length() + pageStart;
        int position = this.audioOffset;
        int shownPageStart = this.currentPageStart;
        // The word is highlighted only when audioOffset lies within the shown page's text and the
        // audio is in the shown chapter.
        if (position >= shownPageStart && position < pageEnd && this.audioChapterStart == currentChapterStart) {
            syncPanel.setVisibility(View.GONE);
            int currentItem = pager.getCurrentItem();
            int highlightOffset = event.offset + currentChapterStart;
            ReaderPageFragment page = (ReaderPageFragment) pagerAdapter.fragments.get(currentItem);
            if (page != null) {
                PageLayout layout;
                SpannableStringBuilder text;
                if (page.justified && (layout = page.pageLayout) != null) {
                    text = layout.text;
                } else {
                    text = new SpannableStringBuilder(page.mainText);
                }
                // Trailing whitespace is trimmed so the word-end scan below is bounded by the
                // visible text.
                while (text.length() != 0 && Character.isWhitespace(text.charAt(text.length() - 1))) {
                    text.replace(text.length() - 1, text.length(), "");
                }
                int wordStart;
                // The offset within the page is mapped through the page layout: justified pages
                // use the justified mapping and others the raw mapping. Without a layout the word
                // starts at 0.
                if (page.justified) {
                    PageLayout pageLayout = page.pageLayout;
                    if (pageLayout != null) {
                        wordStart = pageLayout.justifiedOffset(highlightOffset - page.offset);
                    } else {
                        wordStart = 0;
                    }
                } else {
                    PageLayout pageLayout = page.pageLayout;
                    if (pageLayout != null) {
                        wordStart = pageLayout.rawOffset(highlightOffset - page.offset);
                    } else {
                        wordStart = 0;
                    }
                }
                // the spoken word runs to the next space or line break
                int wordEnd = wordStart + 1;
                // The scan stops at the first space or newline within 100 characters. For "the cat
                // sat" with the word starting at 4, it stops at 7 and "cat" is coloured. If no
                // break is found in range, wordEnd equals wordStart and nothing is coloured.
                while (true) {
                    if (wordEnd >= wordStart + 100 || wordEnd >= text.length()) {
                        wordEnd = wordStart;
                        break;
                    }
                    if (text.charAt(wordEnd) == ' ' || text.charAt(wordEnd) == '\n') {
                        break;
                    }
                    wordEnd++;
                }
                // Notes and marks, the search hit and images are reapplied on each event because
                // the text is rebuilt before the accent span is added.
                LinkedList marks = page.highlights;
                if (marks != null && marks.size() > 0) {
                    page.addHighlights(text);
                }
                if (page.searchResultOffset != -1) {
                    page.highlightSearch(text);
                }
                page.loadImageSpans(text);
                ForegroundColorSpan span = new ForegroundColorSpan(page.colors.getAccentColor());
                if (wordEnd > wordStart && wordEnd < text.length()) {
                    text.setSpan(span, wordStart, wordEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                page.showText(text);
                text.removeSpan(span);
            }
            syncShown = false;
        } else {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            // When the audio is ahead of the shown page the panel sits bottom-left, otherwise
            // bottom-right, 650 pixels above the bottom edge.
            if (position > shownPageStart) {
                params.gravity = Gravity.BOTTOM | Gravity.LEFT;
                styleSyncLeft();
            } else {
                params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                styleSyncRight();
            }
            params.setMargins(0, 0, 0, 650);
            syncPanel.setLayoutParams(params);
            // The panel is shown only while the chrome footer is visible. syncShown records that
            // it is due, so onVisibilityChanged can show it later.
            if (progressFooter.getVisibility() == View.VISIBLE) {
                syncPanel.setVisibility(View.VISIBLE);
            }
            syncShown = true;
        }
        int visiblePageStart = pagerAdapter.pageStartOffset(pager.getCurrentItem());
        int visiblePageEnd = currentPageText.length() + visiblePageStart;
        // The end of the spoken word inside the page text is found by scanning up to 100
        // characters for a space, newline or tab. If the word reaches the page end while the audio
        // is on or after this page in the same chapter, the reader moves to the audio's page and
        // the player seeks to its start.
        int segmentEnd = event.offset - event.segmentStart + event.segmentPosition;
        SpannableStringBuilder builder = new SpannableStringBuilder(currentPageText);
        int segmentWordEnd = segmentEnd + 1;
        for (int i = segmentWordEnd; i < segmentEnd + 100; i++) {
            if (i < builder.length()
                    && (builder.charAt(i) == ' ' || builder.charAt(i) == '\n' || builder.charAt(i) == '\t')) {
                segmentWordEnd = i;
                break;
            }
        }
        if (this.audioOffset >= this.currentPageStart && segmentWordEnd >= currentPageText.length()
                && currentChapterStart == this.audioChapterStart) {
            syncPanel.setVisibility(View.GONE);
            goToOffset(this.audioOffset, false);
            audioPlayer.seekFromPage(0);
        }
        String text;
        int target;
        // On a page with the sample-end marker, audio past the visible page end pulls the reader
        // to the audio's page, seeking to its offset within that page.
        if ((text = currentPageText) != null
                && text.contains("\u0646\u0647\u0627\u064a\u0629 \u0639\u064a\u0646\u0629 \u0627\u0644\u0643\u062a\u0627\u0628")
                && currentChapterStart == this.audioChapterStart && (target = this.audioOffset) >= this.currentPageStart
                && target > visiblePageEnd) {
            syncPanel.setVisibility(View.GONE);
            int jumpTo = this.audioOffset;
            int seek = jumpTo - audioPageStart;
            goToOffset(jumpTo, false);
            audioPlayer.seekFromPage(seek);
        }
        String pageText;
        if ((pageText = currentPageText) != null
                && pageText.contains("\u0646\u0647\u0627\u064a\u0629 \u0639\u064a\u0646\u0629 \u0627\u0644\u0643\u062a\u0627\u0628")) {
            // Any page with the sample-end marker stops playback at its end and broadcasts
            // AudioStopEvent.
            audioPlayer.stopAtEnd();
            EventBus.getDefault().post(new AudioStopEvent());
        }
        // The panel's click handler is rebound on each event, so a tap acts on the latest
        // position.
        syncPanel.setOnClickListener(clicked -> onSyncPanelClicked(event, clicked));
        // This clears every sticky event on the default bus, not only audio position events.
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Subscribe
    public void onEvent(PlaybackStateEvent event) {
        ImageView toggle = playToggle;
        int icon;
        if (event.playing) {
            icon = R.drawable.icon_pause;
        } else {
            icon = R.drawable.ic_play;
        }
        toggle.setImageResource(icon);
        speedLabel.setText(speedFormat.format(event.speed));
        if (getContext() != null) {
            playToggle.setColorFilter(ContextCompat.getColor(getContext(), R.color.fixed_white));
        }
    }

    @Subscribe
    public void onEvent(AudioReleaseEvent event) {
        AudioPlayerService service = audioPlayer;
        if (service != null) {
            service.stopAndClear();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PlaybackEndEvent event) {
        AudioPlayerService service = audioPlayer;
        if (service != null) {
            service.stopAtEnd();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        Log.i("EPUBFragment", "onSaveInstanceState reader");
        super.onSaveInstanceState(bundle);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        ReaderPagerAdapter adapter = pagerAdapter;
        if (adapter != null) {
            adapter.loaderManager.destroyLoader(200);
        }
        if (!sessionSaved) {
            recordReadingStats();
        }
        ReadingStatsTracker.get(getActivity()).finish();
        sendSessionToApp();
        ReaderListener listener = readerListener;
        if (listener != null) {
            listener.onPositionChanged(currentPosition);
            if (ZipBookReader.readBookInfo(bookPath) != null && !ZipBookReader.readBookInfo(bookPath).type.equals("mp3")
                    && !ZipBookReader.readBookInfo(bookPath).hasAudioSync) {
                readerListener.onReaderClosed(currentPosition);
            }
        }
    }

    /**
     * The option order must match onSearchOptionChosen, which treats 0 as the book, 1 as Wikipedia
     * and anything else as the web. The selection is captured once for the click handler.
     */
    public final void showSearchOptions(String selection) {
        String bookSearch = getString(R.string.book_search);
        String wikipediaSearch = getString(R.string.wikipedia_search);
        String internetSearch = getString(R.string.internet_search);
        CharSequence[] options = new CharSequence[3];
        options[0] = bookSearch;
        options[1] = wikipediaSearch;
        options[2] = internetSearch;
        String query = selection.toString();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        builder.setTitle(getString(R.string.search));
        builder.setItems(options, (dialog, which) -> onSearchOptionChosen(query, dialog, which));
        builder.show();
    }
}
