/*
 * Plays a book's audio in an Android foreground service with ExoPlayer, either from chapter files
 * extracted out of a password-protected ZIP (open) or from per-chapter HLS streams under a base
 * URL (openStream). A single book-wide position is mapped to a chapter by
 * PlaybackUtils.findSegmentIndex; playChapter and preparePlayer build a player for that chapter,
 * and updateWordPosition maps player time back into the position. For books with sync data,
 * loadOffsets reads parallel word and time offset lists for the current chapter, and the binary
 * searches over them let sendTextUpdate post the word being spoken on the EventBus. A 100 ms timer
 * and a 5-second timer drive progress reporting, and a sleep timer can pause playback. Most
 * controls return early until open or openStream has loaded the chapters.
 */
package co.ixtara.reader.service;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.hls.HlsMediaSource;

import app.media.FileBitmapTarget;
import app.media.MediaNotificationBuilder;
import app.media.PlaybackUtils;
import app.media.UrlBitmapTarget;
import app.reader.index.ZipBookReader;

import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.api.ReaderListener;
import co.ixtara.reader.api.IxtaraFileInfo;

import com.squareup.picasso.Picasso;

import app.book.AudioSync;
import app.book.Chapter;

import event.AudioPositionEvent;
import event.ChapterChangedEvent;
import event.Mp3ServiceEvent;
import event.PlaybackStateEvent;
import app.notes.NoteAddedEvent;
import app.notes.PositionEvent;
import event.SyncRequestEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipFile;

import org.greenrobot.eventbus.EventBus;

import player.MiniPlayer;
import player.MiniPlayerHolder;
import player.TaskRunner;

import binder.PlayerBinder;

/**
 * Clients bind through PlayerBinder, or start the service with intents whose actions map onto the
 * playback controls below; all state lives in the instance fields and is shared by the controls,
 * the timers and the player listener.
 */
public class AudioPlayerService extends Service {

    /**
     * Handed out by onBind; it is built with this service so bound clients can call its public
     * methods.
     */
    private final PlayerBinder binder = new PlayerBinder(this);

    /**
     * Set through setListener and used only by checkSubscription, which calls onSampleEnded on it.
     */
    private ReaderListener readerListener;
    /** The intent of the reader that plays this book; a tap on the notification opens it again. */
    public Intent readerIntent;

    public void setListener(ReaderListener listener) {
        this.readerListener = listener;
    }

    public int getBookId() { return bookId; }
    public int getPosition() { return position; }
    /**
     * A value of exactly 1.0 turns the sample limit off in checkSubscription; any other value is
     * the fraction of the book's duration after which playback is paused.
     */
    public void setBookAccess(double access) { bookAccess = access; }

    /**
     * speedIndex picks from this table; the default index 1 gives 1.0x, and preparePlayer applies
     * the chosen speed to each new player.
     */
    private static final float[] SPEEDS = {0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
    /**
     * The same id is used for startForeground, notify and cancel, so all of them address one
     * notification.
     */
    private static final int NOTIFICATION_ID = 564;

    /**
     * Compared in open and openStream to skip reopening the same book; stopAndClear sets it to ""
     * so the same path can be opened again afterwards.
     */
    String path;
    private int bookId;
    /**
     * Password handed to ZipBookReader before any info, TOC, sync or audio entry is read.
     */
    private String audioKey;
    /**
     * Book-wide position from which findSegmentIndex picks the chapter; for MP3 books it is
     * treated as seconds, so position minus a chapter's startOffset gives seconds into that
     * chapter.
     */
    private int position;

    private String title;
    private int speedIndex = 1; // Default 1.0

    /**
     * progressTimer fires every 100 ms and periodicTimer every 5 s; both are created by
     * startTimers.
     */
    private Timer progressTimer, periodicTimer;
    /**
     * Created by setSleepTimer on the calling thread; sleepRunnable is posted to it.
     */
    private Handler handler;
    /**
     * When true, onPlayerState stops at the end of the current chapter instead of moving on to the
     * next one.
     */
    private boolean sleepAtEnd = false;
    private long sleepDeadline; // epoch ms when the sleep timer fires; 0 = off

    /**
     * Null while nothing is prepared; most controls check for null before touching it, and
     * togglePlayPause and togglePlayback build one through playChapter.
     */
    ExoPlayer player;
    /**
     * Set in preparePlayer to bookId * 10000 plus the chapter index, e.g. book 12, chapter 3 gives
     * 120003; playChapter and updateWordPosition compare it with the current chapter to tell
     * whether the player holds that chapter's audio.
     */
    private int sessionKey;

    /**
     * Opened by loadBook and closed when a new book opens, in stopAndClear and in onDestroy; the
     * reads themselves go through ZipBookReader by path.
     */
    private ZipFile zipFile;
    private File chapterFile; // the extracted audio of the chapter that plays
    /**
     * Null until a book's TOC is read; playback controls return early while it is null.
     */
    private Chapter[] chapters;
    /**
     * Supplies the cover, base URL, book type and durations; null until loaded and again after
     * stopAndClear.
     */
    private IxtaraFileInfo fileInfo;

    /**
     * Prefix joined with a chapter's audioFile to form the HLS URL in playChapter.
     */
    private String baseUrl;

    // Audio sync offsets
    private ArrayList<Integer> wordOffsets;
    /**
     * Parallel lists: entry i of timeOffsets is the time in ms within the chapter audio at which
     * the word at wordOffsets[i] starts; the binary searches below depend on both being ascending.
     */
    private ArrayList<Long> timeOffsets;
    /**
     * Index into the offset lists for the word being spoken; sendTextUpdate posts nothing while it
     * is negative.
     */
    private int textOffsetIndex;
    /**
     * Index remembered by seekFromPage and seekToWord; its word offset is sent as the start of the
     * range, and 0 means no range start.
     */
    private int lastOffsetIndex;
    private int chapterIndex; // index of the current chapter
    /**
     * Value stored by seekFromPage and sent with each text update; it goes back to 0 on seekToWord
     * and when the text index reaches 0.
     */
    private int offsetGap = 0;

    private int pendingSeekWord = -1; // word pos to seek to after player is ready

    /**
     * Passed through unchanged in every AudioPositionEvent; set by setFollowing.
     */
    private boolean showMarks = false;
    /**
     * Set after seeks and chapter changes so listeners see a jump in each AudioPositionEvent until
     * they call clearOffsetDirty.
     */
    private boolean offsetDirty = false;

    private MediaNotificationBuilder notificationBuilder;
    private String mediaUrl; // used by togglePlayback to detect if playChapter() needed
    private double bookAccess = 1.0;
    /**
     * Makes onSampleEnded fire only once until clearSubscriptionFlag resets it.
     */
    private boolean subscriptionPromptShown = false;

    @Override
    public void onCreate() {
        // Created before anything else because onStartCommand builds its placeholder notification
        // with it.
        notificationBuilder = new MediaNotificationBuilder(this);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The reader sends "stop" after stopAndClear(), so the service stops rather than going back
        // to the foreground with the placeholder.
        if (intent != null && "stop".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Build a placeholder notification to show while we load, then updateNotification() fills it in.
        Notification placeholder = notificationBuilder.buildNotification(title, isPlaying(), null);
        // On Android Q and later the foreground service type is passed;
        // FOREGROUND_SERVICE_TYPE_MANIFEST uses the types declared for the service in the
        // manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, placeholder, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
        } else {
            startForeground(NOTIFICATION_ID, placeholder);
        }

        // Actions coming from the notification buttons map onto the controls; unknown actions are
        // ignored, but the service still stays in the foreground.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            switch (action) {
                case "ACTION_PLAY_PAUSE": togglePlayPause(); break;
                case "ACTION_CLOSE":      stopAndClear(); break;
                case "ACTION_PREVIOUS":   playPrevious(); break;
                case "ACTION_NEXT":       playNext(); break;
            }
        }
        // START_STICKY asks the system to recreate the service if it is killed; the intent can
        // then be null, which the checks above allow for.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Opens the audio ZIP at the given path for playback.
     */
    public void open(String path, String audioKey, int position, int bookId, String title) {
        // Reopening the book that is already loaded does nothing, so the current player and
        // position are kept.
        if (this.path != null && this.path.equals(path)) return;
        this.path = path;
        this.audioKey = audioKey;
        this.bookId = bookId;
        this.position = position;
        this.title = title;
        // The previous book's timers, player and ZIP are torn down before the new one loads.
        stopTimers();
        if (player != null) { player.release(); player = null; }
        if (zipFile != null) try { zipFile.close(); } catch (IOException ignored) {}
        // TaskRunner runs loadBook and hands its result to onBookLoaded, which starts playback
        // only after info, TOC and sync offsets have been read.
        new TaskRunner().execute(this::loadBook, this::onBookLoaded);
    }

    /**
     * Opens a streaming audio book via HLS.
     */
    public void openStream(String path, String audioKey, int position, int bookId, String title) {
        Log.i("AudioPlayerService", "openStream: path = " + path + "   mPath = " + this.path);
        if (this.path != null && this.path.equals(path)) return;

        this.path = path;
        this.audioKey = audioKey;
        this.bookId = bookId;
        this.position = position;
        this.title = title;

        // The password must be set before the info and TOC reads, which use it for the encrypted
        // entries.
        ZipBookReader.setPassword(audioKey);
        fileInfo = ZipBookReader.readBookInfo(this.path);
        chapters = ZipBookReader.readToc(this.path);

        // Without book info nothing is played and no player is built.
        if (fileInfo == null) return;
        baseUrl = fileInfo.baseUrl;

        stopTimers();
        if (player != null) { player.release(); player = null; }
        EventBus.getDefault().post(new Mp3ServiceEvent());

        postProgress();
        // Offsets are loaded before playChapter so preparePlayer can already find the text index
        // and apply a pending word seek.
        loadOffsets();
        playChapter();
        updateNotification();

        // A MiniPlayer instance is created if none exists, but it is attached only once it has a
        // view.
        if (MiniPlayer.instance == null) {
            MiniPlayer.instance = new MiniPlayer();
        }
        MiniPlayer mini = MiniPlayer.instance;
        if (mini.view == null) return;
        // mini.context must be an Activity; the view is placed at the bottom of its content frame,
        // above mini.bottomMargin.
        ViewGroup content = ((Activity) mini.context).findViewById(android.R.id.content);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
        );
        lp.setMargins(0, 0, 0, mini.bottomMargin);
        // An Android view can have only one parent, so it is detached from any earlier one before
        // being added here.
        if (mini.view.getParent() != null) {
            ((ViewGroup) mini.view.getParent()).removeView(mini.view);
        }
        content.addView(mini.view, lp);
    }

    private Void loadBook() {
        // A failed open is only printed; the reads below go through ZipBookReader by path and
        // still run.
        try {
            zipFile = new ZipFile(new File(path));
        } catch (IOException e) {
            e.printStackTrace();
        }
        ZipBookReader.setPassword(audioKey);
        fileInfo = ZipBookReader.readBookInfo(path);
        chapters = ZipBookReader.readToc(path);
        // Uses the starting position to choose which chapter's sync data to read.
        loadOffsets();
        return null;
    }
    private void onBookLoaded(Void result) {
        EventBus.getDefault().post(new Mp3ServiceEvent());
        postProgress();
        // playChapter finds the chapters loaded now and, for a local audio ZIP, starts extracting
        // the chapter for the current position.
        playChapter();

        // The same bottom-anchored attachment as in openStream, with the mini player taken from
        // MiniPlayerHolder.
        MiniPlayer mini = MiniPlayerHolder.getInstance().miniPlayer;
        if (mini != null) {
            ViewGroup content = ((Activity) mini.context).findViewById(android.R.id.content);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM
            );
            lp.setMargins(0, 0, 0, mini.bottomMargin);
            if (mini.view.getParent() != null) {
                ((ViewGroup) mini.view.getParent()).removeView(mini.view);
            }
            content.addView(mini.view, lp);
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * Without a player, playChapter prepares one for the current position and starts it.
     */
    public void togglePlayPause() {
        if (player == null) {
            playChapter();
            return;
        }
        if (player.isPlaying()) {
            player.pause();
            stopTimers();
        } else {
            player.play();
            startTimers();

            // On resume the text index is found from the player's time, and the dirty flag lets
            // listeners jump to that word.
            textOffsetIndex = findOffsetIndex(player.getCurrentPosition());
            offsetDirty = true;

            sendTextUpdate();
        }
        postProgress();
        updateNotification();
        // The notification and the mini player button are refreshed after either branch so both
        // show the new state.
        MiniPlayerHolder.getInstance().updatePlayPause();
    }

    private void updateNotification() {
        if (player == null) return;
        if (notificationBuilder == null)
            notificationBuilder = new MediaNotificationBuilder(this);

        // Filled by the Picasso targets if the cover is already available
        Bitmap[] artBitmap = new Bitmap[1];
        // A cover starting with "http" is loaded as a URL and anything else as a file path; a
        // missing file leaves the art null.
        String cover = fileInfo.cover;
        if (cover.startsWith("http")) {
            Picasso.get().load(cover).into(new UrlBitmapTarget(artBitmap));
        } else {
            File coverFile = new File(cover);
            if (coverFile.exists()) {
                Picasso.get().load(coverFile).into(new FileBitmapTarget(artBitmap));
            }
        }

        // The notification is built straight away with whatever artBitmap[0] holds at this point.
        Notification notification = notificationBuilder.buildNotification(title, player.isPlaying(), artBitmap[0]);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(notificationBuilder.service);
        // Without the notification permission the update is skipped.
        if (ContextCompat.checkSelfPermission(notificationBuilder.service, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Resets the book state so a later open, even of the same path, loads everything again.
     */
    public void stopAndClear() {
        stopTimers();
        if (player != null) {
            player.release();
            player = null;
        }
        // The extracted chapter audio is removed from disk together with the player.
        if (chapterFile != null) chapterFile.delete();
        path = "";
        position = 0;
        fileInfo = null;
        chapters = null;
        textOffsetIndex = 0;
        offsetGap = 0;
        lastOffsetIndex = 0;
        if (zipFile != null) {
            try { zipFile.close(); } catch (IOException ignored) {}
            zipFile = null;
        }
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
        // stopForeground(true) also removes the foreground notification.
        stopForeground(true);
        MiniPlayer mp = MiniPlayerHolder.getInstance().miniPlayer;
        // The mini player view is detached from its screen, so no controls remain for a book that
        // is no longer loaded.
        if (mp != null && mp.view.getParent() != null)
            ((ViewGroup) mp.view.getParent()).removeView(mp.view);
    }

    @Override
    public void onDestroy() {
        // Teardown order: notification, timers, ZIP, extracted audio, media session, then the
        // player.
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
        stopTimers();
        if (zipFile != null) try { zipFile.close(); } catch (IOException ignored) {}
        if (chapterFile != null) chapterFile.delete();
        if (notificationBuilder.mediaSession != null) notificationBuilder.mediaSession.release();
        if (player != null) {
            if (player.isPlaying()) player.stop();
            player.release();
            stopForeground(true);
        }
    }

    /**
     * Runs when the app's task is swiped away: playback stops and the player is released, while
     * the ZIP and the extracted file are left to onDestroy.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
        stopTimers();
        if (player != null) {
            if (player.isPlaying()) player.stop();
            player.release();
            stopForeground(true);
        }
    }

    /**
     * The parameter is a chapter index: the first later chapter that has an audio file becomes the
     * target, e.g. with position 2, chapter 3 without audio and chapter 4 with audio, playback
     * seeks to chapters[4].startOffset; nothing happens if none is found.
     */
    public void seekToChapterPosition(int position) {

        if(chapters == null)
            return;

        for (int i = position + 1; i < chapters.length; i++) {
            String fileName = chapters[i].audioFile;
            if (fileName == null || fileName.isEmpty())
                continue;
            Chapter[] chapters = this.chapters;

            if (chapters != null && chapters.length > 0) {
                seekToPosition(chapters[i].startOffset);
            }
            return;
        }
    }

    public void seekForward(int millis) {
        if (player == null) return;
        int current = (int) player.getCurrentPosition();
        // Clamped to the duration: at 58000 ms with millis 10000 and duration 60000 the seek goes
        // to 60000.
        player.seekTo(Math.min((long) current + millis, player.getDuration()));
        // The new time is turned back into the book position, and the text index is searched again
        // because the time can jump past several entries.
        updateWordPosition();
        textOffsetIndex = findOffsetIndex(player.getCurrentPosition());
        offsetDirty = true;
        postProgress();
    }

    public void seekBack(int millis) {
        if (player == null) return;
        int current = (int) player.getCurrentPosition();
        // Clamped at zero: at 3000 ms with millis 10000 the seek goes to 0.
        player.seekTo(Math.max(current - millis, 0));
        updateWordPosition();
        textOffsetIndex = findOffsetIndex(player.getCurrentPosition());
        offsetDirty = true;
        postProgress();
    }

    public void seekToSecond(int second) {
        if (player == null) return;
        // Multiplying by 1000L makes the product a long, so large second values can't overflow
        // int.
        player.seekTo(second * 1000L);
        offsetDirty = true;
        textOffsetIndex = findOffsetIndex(player.getCurrentPosition());
        sendTextUpdate();
        updateWordPosition();
        postProgress();
    }

    public void playNext() {
        if (player == null || chapters == null) {
            return;
        }
        // The current chapter comes from position rather than chapterIndex; nothing happens at the
        // last chapter or when the next chapter has no audio file.
        int currentChapterIndex = PlaybackUtils.findSegmentIndex(position, chapters);
        int nextChapterIndex = currentChapterIndex + 1;

        if (nextChapterIndex >= chapters.length) {
            return;
        }
        String fileName = chapters[nextChapterIndex].audioFile;
        if (fileName.isEmpty()) {
            return;
        }

        // If findSegmentIndex places the new position in the next chapter, sessionKey no longer
        // matches, so updateWordPosition leaves the position as set and playChapter builds a new
        // player.
        position = chapters[nextChapterIndex].startOffset;
        updateWordPosition();
        chapterIndex++;
        loadOffsets();
        // A stored word seek is dropped so the new chapter starts at its beginning.
        pendingSeekWord = -1;
        playChapter();
        offsetDirty = true;
    }

    public void playPrevious() {
        if (chapters == null) {
            return;
        }
        // More than 5 s into the chapter, the chapter restarts instead: at 7000 ms it goes back to
        // 0, while at 3000 ms the previous chapter is played.
        if (player != null && player.getCurrentPosition() > 5000L) {
            seekToSecond(0);
            textOffsetIndex = findOffsetIndex(player.getCurrentPosition());
            sendTextUpdate();
            return;
        }
        // A position before the second chapter's start is in the first chapter, which has nothing
        // before it.
        if (chapters.length <= 1 || position < chapters[1].startOffset) {
            return;
        }

        int currentChapterIndex = PlaybackUtils.findSegmentIndex(position, chapters);
        if (currentChapterIndex == 0) {
            return;
        }
        int previousChapterIndex = currentChapterIndex - 1;

        String fileName = chapters[previousChapterIndex].audioFile;
        if (fileName.isEmpty()) {
            return;
        }

        // As in playNext, the position moves to the start of the target chapter and playChapter
        // builds a new player for it.
        position = chapters[previousChapterIndex].startOffset;
        updateWordPosition();
        chapterIndex--;
        loadOffsets();
        pendingSeekWord = -1;
        playChapter();
        offsetDirty = true;
    }

    public void seekToPosition(int newPosition) {
        this.position = newPosition;
        chapterIndex = PlaybackUtils.findSegmentIndex(position, chapters);
        // A chapter without an audio file pauses the player and only reports progress.
        if (chapters == null || chapters[chapterIndex].audioFile.isEmpty()) {
            if (player != null) player.pause();
            postProgress();
            return;
        }
        loadOffsets();
        pendingSeekWord = -1;
        // The offset within the chapter is treated as seconds and multiplied by 1000 to get the
        // seek time in ms. Without a player (its chapter's audio is still being extracted),
        // playChapter below prepares one at the new position.
        int internal_pos = position - chapters[chapterIndex].startOffset;
        if (player != null) {
            // For a position in another chapter, playChapter below releases this player and
            // preparePlayer seeks again from the new position.
            player.seekTo(internal_pos * 1000L);
            textOffsetIndex = findOffsetIndex(player.getCurrentPosition());
        }
        sendTextUpdate();

        playChapter();
        offsetDirty = true;
    }

    public void playChapter() {
        if (chapters == null) {
            return;
        }

        stopProgressTimer();
        // A matching sessionKey means the player already holds this book and chapter, so it is
        // resumed rather than rebuilt.
        if (player != null && chapters != null && sessionKey == bookId * 10000 + PlaybackUtils.findSegmentIndex(position, chapters)) {
            player.play();
            // Text-synced books send the current word right away; MP3 books get the seek below
            // instead.
            if (PlaybackUtils.isNotMp3(path)) {
                textOffsetIndex = findOffsetIndex(player.getCurrentPosition());
                sendTextUpdate();
            }
            int index = PlaybackUtils.findSegmentIndex(position, chapters);
            // For MP3 books word position and chapter offset are turned into seconds: position
            // minus the chapter's startOffset is multiplied by 1000 for the seek in ms. With
            // startOffset 120 and position 150, the seek goes to 30000 ms. A text book's position is
            // a text offset, so its audio goes on from where it is.
            int internal_pos = position;
            if (chapters != null) {
                internal_pos -= chapters[index].startOffset;
            }
            if (player != null && !PlaybackUtils.isNotMp3(path)) {
                player.seekTo(internal_pos * 1000L);
            }
            startTimers();
        } else {
            // Any other chapter needs a new player; the old one is stopped and released first.
            if (player != null) {
                player.stop();
                if (player != null) {
                    player.release();
                    player = null;
                }
            }
            // A local audio ZIP is extracted chapter by chapter; otherwise the chapter is streamed
            // over HLS from baseUrl plus its audioFile.
            if (ZipBookReader.hasAudioBook(path)) {
                loadChapterFile();
            } else if (chapters != null) {
                int index = PlaybackUtils.findSegmentIndex(position, chapters);
                String fileName = chapters[index].audioFile;
                if (fileName.isEmpty()) {
                    // An empty mediaUrl is also what togglePlayback checks before calling
                    // playChapter again.
                    mediaUrl = "";
                } else {
                    mediaUrl = baseUrl + fileName;
                }
                MediaItem mediaItem = MediaItem.fromUri(mediaUrl);
                // DefaultHttpDataSource fetches the HLS playlist and segments over HTTP.
                DataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
                HlsMediaSource hlsMediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(mediaItem);
                preparePlayer(mediaItem, hlsMediaSource);
            }
        }
    }

    private void loadChapterFile() {
        // extractChapterFile produces the file and the callback prepares it; a null file, from a
        // failed extraction, leaves nothing to play.
        new TaskRunner().execute(this::extractChapterFile, file -> {
            if (file == null) {
                return;
            }
            // Only the chapter that plays keeps its extracted audio on disk.
            if (chapterFile != null) chapterFile.delete();
            chapterFile = file;
            // Errors while preparing are swallowed, so a bad file leaves the service without a new
            // player.
            try {
                MediaItem mediaItem = MediaItem.fromUri(Uri.fromFile(file));
                preparePlayer(mediaItem, null);
            } catch (Exception ignored) {
            }
        });
    }

    public void setSpeedIndex(int index) {
        if (player == null) {
            return;
        }
        // Speed changes are only applied while playing.
        if (!player.isPlaying())
            return;
        // An index past the table falls back to 0: index 5 gives 0.75x.
        speedIndex = (index < SPEEDS.length) ? index : 0;
        player.setPlaybackSpeed(SPEEDS[speedIndex]);
        player.play();
        if (PlaybackUtils.isNotMp3(path)) {
            textOffsetIndex = findOffsetIndex(player.getCurrentPosition());
            sendTextUpdate();
        }
        postProgress();
    }

    public void postNote(String text) {
        // The note is anchored at the current position as both its start and its end.
        EventBus.getDefault().post(new NoteAddedEvent(new NotesAndMarks(position, position, NotesAndMarks.TYPE_NOTE, text, 0, 0)));
    }

    public void setSleepTimer(int delayMillis, boolean takeEffectAtEndOfChapter) {
        // Any earlier timer is cancelled first, so at most one sleep callback is pending.
        cancelSleepTimer();
        sleepAtEnd = takeEffectAtEndOfChapter;
        // In end-of-chapter mode no deadline is kept; onPlayerState acts when the chapter's audio
        // ends.
        if (takeEffectAtEndOfChapter) {
            sleepDeadline = 0L;
        } else {
            handler = new Handler();
            handler.postDelayed(sleepRunnable, delayMillis);
            // The deadline lets postProgress report the time left, e.g. a 600000 ms delay shows
            // 600000 right after the call.
            sleepDeadline = System.currentTimeMillis() + delayMillis;
        }
    }

    public void cancelSleepTimer() {
        if (handler != null) handler.removeCallbacks(sleepRunnable);
        sleepAtEnd = false;
        sleepDeadline = 0;
    }

    public void pause() {
        // stopTimers also cancels a pending sleep timer once the progress timer has been created.
        if (player != null) player.pause();
        stopTimers();
    }

    // Stops the audio where it is, at the end of a sample's text.
    public void stopAtEnd() {
        pause();
    }

    // Remembers the current text offset index and stores the given gap.
    public void seekFromPage(int position) {
        // The remembered index is sent by sendTextUpdate as the start of the range.
        lastOffsetIndex = textOffsetIndex;
        offsetGap = position;
    }

    // Sets the current chapter index.
    public void setChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    // Stores a word offset to seek to when the player becomes ready.
    public void setPendingSeek(int wordOffset) {
        pendingSeekWord = wordOffset;
    }

    // Seeks the ExoPlayer to the time corresponding to the given word offset.
    public void seekToWord(int wordOffset) {
        // Nothing happens without time offsets; an empty word list triggers loadOffsets first.
        if (timeOffsets == null || timeOffsets.isEmpty()) return;
        if (wordOffsets.isEmpty()) {
            loadOffsets();
        }
        // An exact match is used when present; otherwise findTimeIndex picks an entry next to
        // where the word falls.
        textOffsetIndex = wordOffsets.indexOf(wordOffset);
        if (textOffsetIndex == -1) {
            textOffsetIndex = findTimeIndex(wordOffset);
        }
        lastOffsetIndex = textOffsetIndex;
        offsetGap = 0;
        if (textOffsetIndex != -1 && player != null) {
            // Math.toIntExact throws ArithmeticException if the time doesn't fit in an int.
            int ms = Math.toIntExact(timeOffsets.get(textOffsetIndex));
            player.seekTo(ms);
        }
        if (player != null) updateWordPosition();
    }

    /**
     * Like togglePlayPause, but pausing also cancels every notification the app has posted, and
     * resuming with no mediaUrl goes through playChapter.
     */
    public void togglePlayback() {
        if (player == null) {
            playChapter();
            return;
        }
        if (player.isPlaying()) {
            player.pause();
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.cancelAll();
            stopTimers();
            postProgress();
        } else {
            // mediaUrl is set only on the HLS path, so ZIP books always go through playChapter,
            // which resumes the player when its sessionKey matches.
            if (mediaUrl == null || mediaUrl.isEmpty()) {
                playChapter();
                loadOffsets();
                textOffsetIndex = findOffsetIndex(player.getCurrentPosition());
                sendTextUpdate();
                return;
            } else {
                player.play();  // resume from current position
                startTimers();
                loadOffsets();
                textOffsetIndex = findOffsetIndex(player.getCurrentPosition());
                sendTextUpdate();
            }
        }
        updateNotification();
    }


    /**
     * Posts the current word offset, the range start, the gap, the chapter index and the two flags
     * for the text view to follow.
     */
    private void sendTextUpdate() {
        if (this.textOffsetIndex >= 0 && this.wordOffsets != null) {
            int lastWordOffset = this.lastOffsetIndex == 0 ? 0 : this.getWordOffset(this.lastOffsetIndex);
            int wordOffset = this.getWordOffset(this.textOffsetIndex);
            // When the range start lies past the current word, e.g. a remembered word 500 and a
            // current word 320, the start is dropped; the reset takes effect from the next update.
            if (lastWordOffset > wordOffset) {
                this.lastOffsetIndex = 0;
            }

            if (this.textOffsetIndex == 0) {
                this.offsetGap = 0;
            }

            Log.i("AudioPlayerService", " goto : sendDataToEpub: getWordOffset(mTextOffsetIndex) = " + this.getWordOffset(this.textOffsetIndex) + "  gap = " + this.offsetGap);
            // With an empty word list the offset sent is 0.
            EventBus.getDefault().post(new AudioPositionEvent(this.wordOffsets.isEmpty() ? 0 : this.getWordOffset(this.textOffsetIndex), lastWordOffset, this.offsetGap, PlaybackUtils.findSegmentIndex(this.position, this.chapters), this.showMarks, this.offsetDirty));
        }
    }

    public void setFollowing(boolean showMarks) {
        this.showMarks = showMarks;
    }

    /**
     * Receivers call this once they have handled a jump, so later events carry false.
     */
    public void clearOffsetDirty() {
        this.offsetDirty = false;
    }

    private int getWordOffset(int index) {
        if (wordOffsets == null) {
            return 0;
        }
        if (wordOffsets.isEmpty()) {
            return 0;
        }
        // Indexes past the end are clamped to the last entry: with 4 entries, index 9 gives
        // wordOffsets[3].
        if (index >= wordOffsets.size()) {
            return wordOffsets.get(wordOffsets.size() - 1);
        }
        return wordOffsets.get(index);
    }

    /**
     * Binary search over wordOffsets: an exact match returns its index, a value between two
     * entries returns one of those two neighbours, and a value below the first entry returns 0.
     */
    private int findTimeIndex(long wordIndex) {
        Log.i("AudioPlayerService", "getAudioTime: wordIndex = " + wordIndex);
        if ((wordOffsets == null) || wordOffsets.isEmpty()) {
            return 0;
        }

        // Any word at or past the last sync entry maps to the last index.
        if (wordIndex >= wordOffsets.get(wordOffsets.size() - 1)) {
            return wordOffsets.size() - 1;
        }

        ArrayList<Integer> list = wordOffsets;
        int left = 0;
        int right = list.size() - 1;

        while (left <= right) {
            // Computing mid as left plus half the span keeps left + right from overflowing int.
            int mid = (right - left) / 2 + left;

            int midVal = list.get(mid);

            if (wordIndex == midVal) {
                return mid;
            } else if (wordIndex > midVal) {
                left = mid + 1;
                if (left < list.size()) {
                    int leftVal = list.get(left);
                    if (wordIndex < leftVal) {
                        return mid;
                    }
                }
            } else {
                if (mid != 0) {
                    right = mid - 1;
                    int rightVal = list.get(right);
                    if (wordIndex > rightVal) {
                        return mid;
                    }
                } else {
                    return mid;
                }
            }
        }

        return 0;
    }

    /**
     * Maps a player time in ms to an index in timeOffsets, which drives the text cursor.
     */
    private int findOffsetIndex(long currentPosition) {
        if (timeOffsets == null || timeOffsets.isEmpty()) {
            return 0;
        }
        // Time 0 and times before the first entry map to index 0; times at or past the last entry
        // map to the last index.
        if (currentPosition == 0L) {
            return 0;
        }
        if (currentPosition < timeOffsets.get(0)) {
            return 0;
        }

        if (currentPosition >= timeOffsets.get(timeOffsets.size() - 1)) {
            return timeOffsets.size() - 1;
        }

        ArrayList<Long> list = timeOffsets;
        int left = 0;
        int right = list.size() - 1;

        // Between two entries the lower index usually results: in [0, 1200, 2500, 4100], time 3000
        // first checks index 1 and moves right, then at index 2 finds 2500 < 3000 < 4100 and
        // returns 2.
        while (left <= right) {
            int mid = (right - left) / 2 + left;

            long midVal = list.get(mid);
            if (currentPosition == midVal) {
                return mid;
            } else if (currentPosition > midVal) {
                left = mid + 1;
                if (left < list.size()) {
                    long leftVal = list.get(left);
                    if (currentPosition < leftVal) {
                        return mid;
                    }
                }
            } else {
                if (mid != 0) {
                    right = mid - 1;
                    long rightVal = list.get(right);
                    if (currentPosition > rightVal) {
                        return mid;
                    }
                } else {
                    return mid;
                }
            }
        }

        return 0;
    }

    private void loadOffsets() {
        // chapterIndex is always recomputed from position here, so callers that change position
        // rely on this.
        chapterIndex = PlaybackUtils.findSegmentIndex(position, chapters);
        // MP3 books, and books whose info can't be read, have no sync data, so wordOffsets and
        // timeOffsets keep whatever they held before.
        if (fileInfo == null || fileInfo.type.equals("mp3")) {
            return;
        }
        File file = new File(path);
        AudioSync audioSync;
        if (file.exists()) {
            // A separate ZipFile is opened and closed for each read; the sync entry number is
            // chapterIndex + 1, so the first chapter reads entry 1.
            try (ZipFile zip = new ZipFile(file)) {
                audioSync = ZipBookReader.readAudioSync(zip, chapterIndex + 1);
            } catch (Exception e) {
                audioSync = null;
            }
        } else {
            audioSync = null;
        }
        if (audioSync == null) {
            return;
        }
        wordOffsets = audioSync.wordOffsets;
        timeOffsets = audioSync.timeOffsets;
    }

    /**
     * Moves the text index only forward, between full searches, as playback advances.
     */
    private void updateTextIndex(long currentPosition) {
        // Nothing changes when the index is at or past the second-to-last entry or the time hasn't
        // passed the next entry.
        if (timeOffsets == null || timeOffsets.isEmpty() || textOffsetIndex < 0 || textOffsetIndex >= timeOffsets.size() - 1 || currentPosition <= timeOffsets.get(textOffsetIndex + 1)) {
            return;
        }
        int positionMs = (int) currentPosition;
        int index = textOffsetIndex;
        // Walks forward until an entry lies after the time and then steps back one: with [0, 1000,
        // 2000, 3000, 4000], index 0 and time 2500, it stops at 3000 and settles on index 2.
        while (true) {
            if (index < timeOffsets.size() - 1) {
                if (timeOffsets.get(index).longValue() > positionMs) {
                    index = index == 0 ? index : index - 1;
                    break;
                } else {
                    index++;
                }
            } else {
                index = timeOffsets.size() - 1;
                break;
            }
        }
        textOffsetIndex = index;
        Log.i("AudioPlayerService", "updateUi: mTextOffsetIndex = " + textOffsetIndex);
    }

    void updateWordPosition() {
        // Only when the player holds the chapter of the current position; otherwise the position
        // is left unchanged.
        if (player != null && sessionKey == bookId * 10000 + PlaybackUtils.findSegmentIndex(position, chapters)) {
            // The reverse of playChapter's mapping: seconds into the chapter plus the chapter's
            // startOffset give the book position. 42500 ms plus startOffset 100 gives 142.
            int internal_pos = (int) (player.getCurrentPosition() / 1000L);
            int index = PlaybackUtils.findSegmentIndex(position, chapters);
            if (chapters != null) {
                internal_pos += chapters[index].startOffset;
            }
            position = internal_pos;
            // Listeners receive the new book position through a PositionEvent.
            EventBus.getDefault().post(new PositionEvent(position));
        }
    }

    /**
     * Pausing through the sleep timer also clears its state through stopTimers, so postProgress
     * then reports no timer.
     */
    final Runnable sleepRunnable = () -> {
        if (player != null) player.pause();
        stopTimers();
        postProgress();
        updateNotification();
    };

    /**
     * index must be a valid chapter index and fileInfo must be loaded; postProgress, which calls
     * this, swallows any exception.
     */
    private void postUpdate(int position, int index, int timerRemaining) {
        // The word count falls back to the reading time when it is 0, and the total duration falls
        // back to the file length when audioDuration is 0.
        EventBus.getDefault().post(new ChapterChangedEvent(chapters[index].title, index, chapters.length, SPEEDS[speedIndex], player != null && player.isPlaying(), chapters[index].wordCount == 0 ? chapters[index].readingTime : chapters[index].wordCount, (int) chapters[index].audioOffset, position, (int) (fileInfo.audioDuration == 0 ? fileInfo.length : fileInfo.audioDuration), timerRemaining, chapters[index].audioFile));
    }

    private void startTimers() {
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        // Each timer runs on its own thread; Timer(false) makes it a non-daemon thread.
        progressTimer = new Timer(false);
        // Created on the calling thread and handed to both tasks.
        Handler timerHandler = new Handler();
        TimerTask progressTask = new ProgressTimerTask(this, timerHandler);
        // The first run is immediate and later runs follow every 100 ms.
        progressTimer.schedule(progressTask, 0L, 100L);

        // The 5-second periodic timer runs from a start until stopTimers, while the 100 ms progress
        // timer is replaced on every start.
        if (periodicTimer == null) {
            periodicTimer = new Timer(false);
            TimerTask updateTask = new UpdateTimerTask(this, timerHandler);
            periodicTimer.schedule(updateTask, 0L, 5000L);
        }
    }

    private void stopTimers() {
        // Returns early if the timers were never started, so the sleep timer is then left alone.
        if (progressTimer == null) {
            return;
        }
        // Timer.cancel may be called more than once, so startTimers cancelling the same timer
        // again is harmless.
        progressTimer.cancel();
        if (periodicTimer != null) { periodicTimer.cancel(); periodicTimer = null; }
        cancelSleepTimer();
    }

    // A chapter change stops the progress timer but keeps the sleep timer.
    private void stopProgressTimer() {
        if (progressTimer != null) progressTimer.cancel();
    }

    private void preparePlayer(MediaItem mediaItem, HlsMediaSource hlsMediaSource) {
        // A chapter asked for twice while its audio was extracted is prepared twice; the first
        // player is let go.
        if (player != null) player.release();
        // EXACT seek parameters make seeks land on the requested time, so audio time lines up with
        // the sync offsets.
        player = new ExoPlayer.Builder(getApplicationContext())
                .setSeekParameters(SeekParameters.EXACT)
                .build();
        // Records which book and chapter this player holds, using the same formula as playChapter.
        sessionKey = bookId * 10000 + PlaybackUtils.findSegmentIndex(position, chapters);
        if (hlsMediaSource != null) {
            player.setMediaSource(hlsMediaSource);
        } else {
            player.setMediaItem(mediaItem);
        }
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .build();
        // Passing true lets ExoPlayer manage audio focus with these attributes.
        player.setAudioAttributes(audioAttributes, true);
        player.setPlaybackSpeed(SPEEDS[speedIndex]);
        player.prepare();
        // MP3 books start at the position's offset within the chapter; text-synced books start at
        // 0 and may apply a pending word seek below.
        if (!PlaybackUtils.isNotMp3(path)) {
            int offset = chapters == null ? 0 : chapters[PlaybackUtils.findSegmentIndex(position, chapters)].startOffset;
            int internal_pos = this.position - offset;
            player.seekTo(internal_pos * 1000L);
        }
        player.play();
        // The range start is cleared for the new chapter.
        lastOffsetIndex = 0;
        textOffsetIndex = findOffsetIndex(player.getCurrentPosition());
        sendTextUpdate();
        // A word offset stored through setStartOffset is applied only once sync offsets are
        // loaded, and it is then reset to -1 so it runs a single time.
        int seekWord = pendingSeekWord;
        if (seekWord != -1 && player != null && PlaybackUtils.isNotMp3(path) && timeOffsets != null && !timeOffsets.isEmpty()) {
            int index = findTimeIndex(seekWord);
            Long time = timeOffsets.get(index);
            player.seekTo(Math.toIntExact(time));
            textOffsetIndex = findOffsetIndex(player.getCurrentPosition());
            lastOffsetIndex = textOffsetIndex;
            offsetGap = 0;
            player.play();
            startTimers();
            sendTextUpdate();
            pendingSeekWord = -1;
        }
        sendTextUpdate();
        startTimers();
        postProgress();
        if (player != null) {
            // A new listener is attached to each new player, built with this service.
            player.addListener(new PlaybackStateListener(this));
        }
        updateNotification();
    }

    private File extractChapterFile() {
        try {
            // Temp files are named "ixtara_*.mp3"; a chapter's previous file is deleted in
            // loadChapterFile once the next one is ready.
            File createTempFile = File.createTempFile("ixtara_", ".mp3");
            ZipBookReader.setPassword(this.audioKey);
            // The entry name is 1-based and padded to three digits: chapterIndex 4 gives
            // "Audio/chapter-005.dat"; Locale.US keeps the digits ASCII.
            ZipBookReader.extractEntry(this.path, createTempFile, String.format(Locale.US, "Audio/chapter-%03d.dat", chapterIndex + 1));
            return createTempFile;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Called every 100 ms by the progress timer and after most controls; it reports the current
     * chapter, time, speed and sleep countdown.
     */
    public void postProgress() {
        ExoPlayer exoPlayer = this.player;
        if (this.fileInfo == null || exoPlayer == null) {
            return;
        }
        try {
            int this_position = (int) (exoPlayer.getCurrentPosition() / 1000L);
            int currentChapterIndex = PlaybackUtils.findSegmentIndex(this.position, this.chapters);
            // Remaining sleep time is sent in ms, with codes: -1 for end of chapter, -2 for no
            // timer, and 0 once under 100 ms remain, e.g. 90 ms left sends 0.
            int timerRemaining = (int) (this.sleepDeadline - System.currentTimeMillis());
            if (timerRemaining < 100) {
                timerRemaining = 0;
            }
            if (this.sleepAtEnd) {
                timerRemaining = -1;
            } else if (this.sleepDeadline == 0) {
                timerRemaining = -2;
            }
            // The text cursor is advanced before the text update, so the event carries the word
            // for the current time.
            updateTextIndex(this.player.getCurrentPosition());
            sendTextUpdate();
            postUpdate(this_position, currentChapterIndex, timerRemaining);
            EventBus.getDefault().post(new PlaybackStateEvent(exoPlayer.isPlaying(), SPEEDS[speedIndex]));
        } catch (Exception ignored) {
        }
    }

    static void onPlayerState(AudioPlayerService mService, int mediaStatus) {
        switch (mediaStatus) {
            case Player.STATE_IDLE:
            case Player.STATE_BUFFERING:
            case Player.STATE_READY:
            default:
                break;
            // STATE_ENDED is the only state handled: in end-of-chapter sleep mode, a deadline of 1
            // makes postProgress report 0 remaining without moving on; otherwise the next chapter
            // plays if there is one.
            case Player.STATE_ENDED:
                mService.stopProgressTimer();
                if (mService.sleepAtEnd) {
                    mService.sleepDeadline = 1;
                    mService.sleepAtEnd = false;
                    mService.postProgress();
                } else if (mService.chapters != null && PlaybackUtils.findSegmentIndex(mService.position, mService.chapters) < mService.chapters.length - 1) {
                    mService.playNext();
                    break;
                }
                break;
        }
    }

    /**
     * The fraction played is the player's seconds plus the chapter's startSeconds, over
     * audioDuration or else length: 40 s into a chapter starting at 560 s of a 3000 s book gives
     * 0.2, which continues under a limit of 0.25.
     */
    static void checkSubscription(AudioPlayerService mService) {
        if (mService.chapters == null) {
            Log.e("AudioPlayerService", "checkDurationAndOpenSubscriptionFragment: mChapters is null");
            return;
        }
        Log.i("AudioPlayerService", "checkDurationAndOpenSubscriptionFragment: bookAccess = " + mService.bookAccess);
        if (mService.bookAccess != 1.0d) {
            int pos = (int) (mService.player.getCurrentPosition() / 1000L);
            int currentChapterIndex = PlaybackUtils.findSegmentIndex(mService.position, mService.chapters);
            int totalPos = (int) (pos + mService.chapters[currentChapterIndex].startSeconds);
            float percentage = 1f;
            // Without fileInfo the fraction is taken as 1, which reaches any limit up to 1.
            if (mService.fileInfo != null) {
                long duration = mService.fileInfo.audioDuration;
                if (duration == 0) {
                    duration = mService.fileInfo.length;
                }
                percentage = totalPos / (float) duration;
                Log.i("AudioPlayerService", "checkDurationAndOpenSubscriptionFragment: percentage = " + percentage);
            }
            if (percentage < mService.bookAccess) {
                return;
            }
            // Once the limit is reached, playback pauses and the progress timer stops.
            mService.player.pause();
            mService.progressTimer.cancel();
            // Text-synced books request a sync through the EventBus, while MP3 books call
            // onSampleEnded once.
            if (PlaybackUtils.isNotMp3(mService.path)) {
                EventBus.getDefault().post(new SyncRequestEvent());
            } else if (!mService.subscriptionPromptShown) {
                mService.subscriptionPromptShown = true;
                mService.readerListener.onSampleEnded();
            }
        }
    }

    /**
     * Returns the duration in whole seconds, or 0 with no player.
     */
    public int getDuration() {
        if (player == null) {
            return 0;
        }
        return (int) (player.getDuration() / 1000L);
    }

    /**
     * Lets onSampleEnded fire again at the next limit check.
     */
    public void clearSubscriptionFlag() { subscriptionPromptShown = false; }
}
