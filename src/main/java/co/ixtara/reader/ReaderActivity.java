/*
 * Builds the reader screen in onCreate from the launching intent. With type TYPE_SEARCH it shows
 * the search screen. Otherwise it opens the book for bookId: its key comes from the book_key table
 * and goes to ZipBookReader before the book info is read. The book's type picks a player, PDF or
 * text fragment, each set up from the same intent extras, and show adds it to a single container.
 * Once a text or PDF fragment's view exists, a lifecycle callback gives it a ReaderChrome and
 * attaches its controller. openPlayer and collapsePlayer put the audio player over the text and
 * take it away, and onResume and onKeyDown apply the reading settings.
 */
package co.ixtara.reader;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import app.back.ExitOnBackPressed;
import app.pdfreader.PdfReaderFragment;
import app.pdfreader.PlayerFragment;
import app.pdfreader.ReaderFragment;
import app.pdfreader.SearchResultsFragment;
import app.reader.index.ZipBookReader;
import app.reader.ui.ReaderChrome;
import app.session.BookDatabase;

import co.ixtara.reader.api.BookInfo;
import co.ixtara.reader.api.Font;
import co.ixtara.reader.api.IxtaraFileInfo;
import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.api.ReaderColors;
import co.ixtara.reader.api.ReaderListener;
import co.ixtara.reader.api.ReaderManager;
import co.ixtara.reader.api.ReaderStyle;
import co.ixtara.reader.api.StatsSessionListener;

import java.util.ArrayList;

import player.BookFilePaths;
import player.ReaderSettings;

/**
 * The reader's screen, opened by ReaderBuilder. It shows the book by its type (a text book in
 * ReaderFragment, a PDF in PdfReaderFragment, an audio book in PlayerFragment), or, with the extra
 * type=1, the search screen of a book.
 */
public class ReaderActivity extends AppCompatActivity {
    /**
     * This is the "type" extra's value that selects search. Any other value, including a missing
     * extra read as 0, opens a book.
     */
    public static final int TYPE_SEARCH = 1;

    private FrameLayout container;
    private PlayerFragment player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragments take their book through their constructors, so they are not restored.
        super.onCreate(null);
        container = new FrameLayout(this);
        // The layout is built in code, so a generated id is what fragment transactions and
        // findFragmentById use to address the container.
        container.setId(View.generateViewId());
        setContentView(container);
        getOnBackPressedDispatcher().addCallback(this, new ExitOnBackPressed(this));
        ReaderManager.getInstance().bind(this);

        Intent intent = getIntent();
        if (intent.getIntExtra("type", 0) == TYPE_SEARCH) {
            SearchResultsFragment search = new SearchResultsFragment();
            search.filePath = intent.getStringExtra("book_path");
            search.password = intent.getStringExtra("password");
            // The query and the initial query start out equal.
            search.initialQuery = search.query = intent.getStringExtra("query");
            // The password is handed over before the search fragment is added and can open the
            // book.
            ZipBookReader.setPassword(search.password);
            show(search);
            return;
        }

        int bookId = intent.getIntExtra("bookId", 0);
        String path = BookFilePaths.getBookPath(this, bookId);
        // This is null when the table has no row for the book.
        String password = readKey(bookId);
        // The key is set before readBookInfo and before any fragment reads the book.
        ZipBookReader.setPassword(password);
        IxtaraFileInfo info = ZipBookReader.readBookInfo(path);
        // When the book info cannot be read, the book is shown as a text book.
        String type = info == null ? BookInfo.BOOK_TYPE_EPUB : info.type;
        setTitle(intent.getStringExtra("title"));
        // A missing list is replaced by an empty one, so every fragment gets a non-null list.
        ArrayList<NotesAndMarks> marks = (ArrayList<NotesAndMarks>) intent.getSerializableExtra("notesAndMarks");
        if (marks == null) {
            marks = new ArrayList<>();
        }
        int position = intent.getIntExtra("position", 0);
        // The same value, default 1, becomes the PDF's sampleRatio, the text reader's scaleFactor
        // or the player's playbackSpeed.
        float share = intent.getFloatExtra("percentageView", 1f);
        ReaderListener readerListener = intent.getParcelableExtra("readerListener");
        StatsSessionListener statsListener = intent.getParcelableExtra("statsListener");
        int saveState = intent.getIntExtra("saveState", 0);
        boolean canDownload = intent.getBooleanExtra("downloadEnabled", false);

        if (BookInfo.BOOK_TYPE_MP3.equals(type)) {
            player = newPlayer(path, password, bookId, intent.getStringExtra("title"),
                    intent.getStringExtra("cover"), position, marks, share, saveState, canDownload);
            player.readerListener = readerListener;
            player.statsListener = statsListener;
            show(player);
        } else if (BookInfo.BOOK_TYPE_PDF.equals(type)) {
            PdfReaderFragment pdf = new PdfReaderFragment(bookId, path);
            pdf.listener = readerListener;
            // PDF pages count from 1; ReaderBuilder's position is 0 unless the host sets one.
            pdf.currentPage = Math.max(position, 1);
            pdf.sampleRatio = share;
            pdf.notesAndMarks = marks;
            show(pdf);
        } else {
            ReaderFragment reader = new ReaderFragment(path, password, bookId);
            ReaderStyle style = (ReaderStyle) intent.getSerializableExtra("style");
            // Without a style, the theme is LIGHT and the font DEFAULT, and size, spacing and
            // justification keep the fragment's own defaults.
            reader.colorTheme = style == null ? ReaderColors.LIGHT : style.getColorTheme();
            reader.fontFace = style == null ? Font.DEFAULT : style.getFont();
            if (style != null) {
                reader.preferredFontSize = style.getFontSize();
                reader.preferredSpacing = style.getLineSpacing();
                reader.justified = style.isJustified();
            }
            reader.readerListener = readerListener;
            reader.statsListener = statsListener;
            reader.coverUrl = intent.getStringExtra("cover");
            reader.bookTitle = intent.getStringExtra("title");
            reader.currentPosition = position;
            reader.notesAndMarks = marks;
            reader.scaleFactor = share;
            reader.saveState = saveState;
            reader.canDownload = canDownload;
            show(reader);
        }
    }

    /** Keeps the screen on while reading when the settings say so; read again on each return, from the settings screen too. */
    @Override
    protected void onResume() {
        super.onResume();
        // The setting is read again on every resume, so a change made on the settings screen
        // applies when the user returns.
        if (ReaderSettings.getInstance(this).keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** With volume keys turning pages in the settings, volume down shows the text's next page and volume up the one before. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Fragment shown = getSupportFragmentManager().findFragmentById(container.getId());
        // Only a text reader with a pager and the setting on takes the key. Otherwise the key goes
        // to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) && shown instanceof ReaderFragment
                && ((ReaderFragment) shown).pager != null && ReaderSettings.getInstance(this).volumeKeysEnabled) {
            ViewPager2 pager = ((ReaderFragment) shown).pager;
            // ViewPager2 clamps the index, so pressing past the first or last page leaves the page
            // unchanged.
            pager.setCurrentItem(pager.getCurrentItem() + (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ? 1 : -1));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Hands the chrome (action bar and the fragment's footer) to the reader once its view exists. */
    private void show(Fragment fragment) {
        // The callback fires for every later fragment view in this manager, not only this
        // fragment's, which is why it checks the created fragment's type. false limits it to
        // fragments of this manager, not their children.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager manager, @NonNull Fragment created, @NonNull View view, Bundle state) {
                ReaderChrome chrome = new ReaderChrome(ReaderActivity.this, view.findViewById(R.id.progress_footer));
                if (created instanceof ReaderFragment) {
                    ((ReaderFragment) created).readerChrome = chrome;
                    ((ReaderFragment) created).attachController();
                } else if (created instanceof PdfReaderFragment) {
                    ((PdfReaderFragment) created).readerChrome = chrome;
                    ((PdfReaderFragment) created).attachController();
                } else {
                    // The player and search fragments get no chrome and no hide timer.
                    return;
                }
                // The action bar and footer hide three seconds after the reader's view is created.
                chrome.handler.postDelayed(chrome.hideTask, 3000);
            }
        }, false);
        // commit runs the transaction later, so the fragment's view, and with it the callback
        // above, comes after show returns.
        getSupportFragmentManager().beginTransaction().add(container.getId(), fragment).commit();
    }

    private String readKey(int bookId) {
        // The id is passed as a bound argument, and the try closes the cursor.
        try (Cursor cursor = BookDatabase.getInstance(this).getReadableDatabase().rawQuery(
                "SELECT key FROM book_key WHERE book_id = ?", new String[]{String.valueOf(bookId)})) {
            // The key comes from the first matching row, or null when no row matches.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private PlayerFragment newPlayer(String bookPath, String password, int bookId, String title, String cover,
                                     int position, ArrayList marks, float share, int saveState, boolean canDownload) {
        PlayerFragment fragment = new PlayerFragment();
        // The fragment's bookId field receives the path, and its chapterIndex field receives the
        // numeric book id.
        fragment.bookId = bookPath;
        fragment.password = password;
        fragment.chapterIndex = bookId;
        fragment.bookTitle = title;
        // A missing cover becomes an empty string.
        fragment.coverPath = cover == null ? "" : cover;
        fragment.playbackPosition = position;
        fragment.notesAndMarks = marks;
        fragment.playbackSpeed = share;
        fragment.savedState = saveState;
        fragment.canDownload = canDownload;
        return fragment;
    }

    /** Shows the player over the text book (an audio-synced book's player footer opens it). */
    public void openPlayer(String bookPath, String password, int bookId, String bookTitle, String coverUrl, int currentPosition, ArrayList markList, float scaleFactor, int saveState, boolean canDownload) {
        // This replaces the player field. The listeners come from the launch intent, because
        // callers do not pass them.
        player = newPlayer(bookPath, password, bookId, bookTitle, coverUrl, currentPosition, markList, scaleFactor, saveState, canDownload);
        Intent intent = getIntent();
        player.readerListener = intent.getParcelableExtra("readerListener");
        player.statsListener = intent.getParcelableExtra("statsListener");
        // The player is added to the same container, so the text fragment stays underneath it.
        getSupportFragmentManager().beginTransaction().add(container.getId(), player).commit();
    }

    /** Takes the player away and returns to the text. */
    public void collapsePlayer() {
        // The call does nothing when there is no player. Clearing the field afterwards makes a
        // second call a no-op too.
        if (player != null) {
            getSupportFragmentManager().beginTransaction().remove(player).commit();
            player = null;
        }
    }
}
