package co.ixtara.reader.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import co.ixtara.reader.R;
import co.ixtara.reader.ReaderActivity;

import app.session.BookDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import player.MiniPlayer;
import player.MiniPlayerHolder;
import player.MiniPlayerListener;
import player.NotificationHelper;
import player.ReaderSettings;
import player.ReadingStatsTracker;

/**
 * Fluent builder that packs reader options into an Intent for ReaderActivity and, for audio books,
 * attaches the shared mini player to the calling activity.
 */
public class ReaderBuilder {
    public static final int SAVE_STATE_NOT_SAVED = 0;
    public static final int SAVE_STATE_SAVED = 1;
    public static final int SAVE_STATE_DISABLED = 2;

    private final int bookId;
    private final Context context;
    private ReaderStyle style;
    private String title;
    private int position;
    private float percentageView;
    private ReaderListener readerListener;
    private StatsSessionListener readingStatsListener;
    private String cover;
    private boolean miniPlayerEnabled = true;
    private List<NotesAndMarks> notesAndMarks;
    private int saveState;
    private boolean downloadEnabled;
    private int fileId;

    /**
     * in pixels
     */
    private int miniPlayerMargin = -1;

    /**
     * Construct a new Builder to start the reader
     *
     * @param context: The calling activity context
     * @param bookId:  Book id to show
     */
    public ReaderBuilder(Context context, int bookId) {
        this.context = context;
        this.bookId = bookId;
    }

    /**
     * This library will automatically enable mini player for ebooks that are only audio or have audio sync.
     * You can disable this mini player feature by calling this method.
     */
    public ReaderBuilder disableMiniPlayer() {
        this.miniPlayerEnabled = false;
        return this;
    }

    /**
     * The reader style to show the UI with. {@link ReaderStyle} has a list of default settings
     * provided for quick usage
     *
     * @param readerStyle: {@link ReaderStyle} object holding the style
     */
    public ReaderBuilder setReaderStyle(ReaderStyle readerStyle) {
        this.style = readerStyle;
        return this;
    }

    /**
     * The id of the book file.
     *
     * @param fileId: file id which can be different from the book id
     */
    public ReaderBuilder setFileId(int fileId) {
        this.fileId = fileId;
        return this;
    }

    /**
     * The list of the highlights for this book
     *
     * @param notesAndMarks: The list, can be null if there are no notes and markers set.
     */
    public ReaderBuilder setNotesAndMarks(List<NotesAndMarks> notesAndMarks) {
        this.notesAndMarks = notesAndMarks;
        return this;
    }

    /**
     * The title of the book to show while reading
     */
    public ReaderBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public ReaderBuilder setCover(String cover) {
        this.cover = cover;
        return this;
    }

    /**
     * Position of the book
     */
    public ReaderBuilder setPosition(int position) {
        this.position = position;
        return this;
    }

    public ReaderBuilder setPercentageView(float inPercentage) {
        this.percentageView = inPercentage;
        return this;
    }

    /**
     * The Book ReaderListener callback used when the library fires events.
     */
    public ReaderBuilder setReaderListener(ReaderListener readerListener) {
        this.readerListener = readerListener;
        return this;
    }

    /**
     * Save state of the book.
     *
     * @param state can be the following:
     *              {@link ReaderBuilder#SAVE_STATE_NOT_SAVED}
     *              {@link ReaderBuilder#SAVE_STATE_SAVED}
     *              {@link ReaderBuilder#SAVE_STATE_DISABLED}
     */
    public ReaderBuilder setSaveState(int state) {
        this.saveState = state;
        return this;
    }

    public ReaderBuilder setDownloadEnabled(boolean enabled) {
        this.downloadEnabled = enabled;
        return this;
    }

    public ReaderBuilder setReadingStatsListener(StatsSessionListener listener) {
        this.readingStatsListener = listener;
        return this;
    }

    /**
     * @param marginBottom mini player margin in px
     */
    public ReaderBuilder setMiniPlayerMargin(int marginBottom) {
        this.miniPlayerMargin = marginBottom;
        return this;
    }

    /**
     * Use this method to start the reader. Make sure to call this method after filling the builder
     */
    public void build() {
        ReaderManager.getInstance().bind(context);
        Intent intent = new Intent(context, ReaderActivity.class);
        intent.putExtra("bookId", bookId);
        // The reader reads the list back as an ArrayList, so the host's List goes as an ArrayList copy.
        intent.putExtra("notesAndMarks", notesAndMarks == null ? null : new ArrayList<>(notesAndMarks));
        intent.putExtra("saveState", saveState);
        intent.putExtra("downloadEnabled", downloadEnabled);
        intent.putExtra("title", title);
        intent.putExtra("fileId", fileId);
        intent.putExtra("cover", cover);
        intent.putExtra("style", style);
        intent.putExtra("position", position);
        intent.putExtra("percentageView", percentageView);
        // The listeners must be Parcelable to go into the Intent; ReaderListener extends
        // Parcelable for this reason.
        intent.putExtra("readerListener", readerListener);
        intent.putExtra("statsListener", readingStatsListener);
        // Re-targets the same ReaderActivity by name within the caller's package.
        intent.setClassName(context.getPackageName(), "co.ixtara.reader.ReaderActivity");
        context.startActivity(intent);

        // Runs after startActivity, so the reader opens even if mini player setup fails.
        initMiniPlayer(intent);
    }

    private void initMiniPlayer(Intent readerIntent) {
        if (!this.miniPlayerEnabled) return;
        // Only mp3 books or books with audio sync get a mini player; the default BookInfo for an
        // unreadable file is epub without sync, so it gets none.
        BookInfo bookInfo = BookStorage.getBookInfo(context, bookId);
        if (!bookInfo.getFileType().equals(BookInfo.BOOK_TYPE_MP3) && !bookInfo.hasAudioSync())
            return;

        MiniPlayerHolder miniPlayerHolder = MiniPlayerHolder.getInstance();
        MiniPlayer miniPlayer = miniPlayerHolder.miniPlayer;
        if (miniPlayer != null && miniPlayer.view.getParent() != null) {
            ((ViewGroup) miniPlayer.view.getParent()).removeView(miniPlayer.view);
        }

        // This repeats the detach above on the same holder field.
        MiniPlayer previousPlayer = miniPlayerHolder.miniPlayer;
        if (previousPlayer != null && previousPlayer.view.getParent() != null) {
            ((ViewGroup) previousPlayer.view.getParent()).removeView(previousPlayer.view);
        }

        // the mini player is a single shared instance
        if (MiniPlayer.instance == null) {
            MiniPlayer.instance = new MiniPlayer();
        }
        // The single instance is reused across books; its fields are overwritten with this book's
        // data each time.
        MiniPlayer player = MiniPlayer.instance;
        player.context = context;
        player.cover = cover;
        player.title = title;
        player.style = ReaderSettings.getInstance(context).style;
        player.view = LayoutInflater.from(context).inflate(R.layout.mini_player_layout, null);
        player.audioSyncService = ReaderManager.getInstance().getAudioSyncService();
        player.setBottomMargin(this.miniPlayerMargin);

        miniPlayerHolder.miniPlayer = player;

        // attach the mini player to the bottom of the activity content
        ViewGroup contentView = ((Activity) player.context).findViewById(android.R.id.content);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
        );
        params.setMargins(0, 0, 0, player.bottomMargin);
        // The view was just inflated with no parent, so this check does not fire here.
        if (player.view.getParent() != null) {
            ((ViewGroup) player.view.getParent()).removeView(player.view);
        }
        contentView.addView(player.view, params);

        MiniPlayerListener listener = new MiniPlayerListener() {
            @Override
            public void onClick() {
                // Reopens the reader with the same Intent built for the first launch, including
                // the starting position given then.
                context.startActivity(readerIntent);
            }

            @Override
            public void onClose(int lastViewedPosition) {
                if (readerListener != null) readerListener.onReaderClosed(lastViewedPosition);
                NotificationHelper.getInstance(context).cancelNotification();
                // The listening session the player started is stored, to be sent below.
                ReadingStatsTracker.get(context).finish();
                // Sends the stored reading session after the close callback and notification
                // cancel.
                sendSessionToApp();
            }
        };

        miniPlayerHolder.miniPlayer.listener = listener;
        miniPlayerHolder.refresh();
    }

    private void sendSessionToApp() {
        try {
            ReadingSession session = BookDatabase.getInstance(context).loadSession();
            if (session == null) return;

            // The session row is deleted only after a stats listener receives it; without one it
            // stays in the database.
            if (this.readingStatsListener != null) {
                this.readingStatsListener.onReadingSessionEnd(session);
                SQLiteOpenHelper helper = BookDatabase.getInstance(context);
                String uuid = session.getUuid();
                SQLiteDatabase db = helper.getWritableDatabase();
                if (db != null) {
                    db.delete("reading_sessions", "uuid = ?", new String[]{ uuid });
                }
            }
        } catch (JSONException ignored) {
        }
    }
}
