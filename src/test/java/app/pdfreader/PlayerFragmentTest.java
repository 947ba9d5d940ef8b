/*
 * Drives the audio book player screen, the audio-synced text reader and the mini player that
 * ReaderBuilder puts on the host, all against one real AudioPlayerService. Before each test the
 * process-wide singletons are cleared, and the app's bindService is routed to that service through
 * a PlayerBinder. open then binds ReaderManager and launches ReaderActivity for book 7, and the
 * service is stopped after each test. runUntil waits for conditions that depend on playback and on
 * work posted to the main looper.
 */
package app.pdfreader;

import static co.ixtara.reader.service.AudioPlayerServiceTest.mp3;
import static co.ixtara.reader.service.AudioPlayerServiceTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.session.BookDatabase;
import binder.PlayerBinder;
import co.ixtara.reader.R;
import co.ixtara.reader.ReaderActivity;
import co.ixtara.reader.api.ReaderBuilder;
import co.ixtara.reader.api.ReaderListener;
import co.ixtara.reader.api.ReaderManager;
import co.ixtara.reader.api.StatsSessionListener;
import co.ixtara.reader.service.AudioPlayerService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import player.MiniPlayer;
import player.MiniPlayerHolder;
import player.ReadingStatsTracker;
import testutil.AppStart;
import testutil.TestBooks;

/** The audio book player screen, audio-synced reading and the host's mini player. */
@RunWith(RobolectricTestRunner.class)
public class PlayerFragmentTest {
    /**
     * The application that every book is written into and every service bind goes through.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioPlayerService service;

    @Before
    public void bindService() throws Exception {
        // The process-wide mini player, stats tracker, database and bound services are left by an
        // earlier test.
        MiniPlayer.instance = null;
        MiniPlayerHolder.getInstance().miniPlayer = null;
        ReadingStatsTracker.instance = null;
        BookDatabase.instance = null;
        // ReaderManager's instance field is private, so reflection clears it.
        Field manager = ReaderManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
        // A created service that the binder below hands to each bind of AudioPlayerService, so
        // every test plays through this one instance.
        service = Robolectric.buildService(AudioPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioPlayerService.class),
                new ComponentName(app, AudioPlayerService.class), new PlayerBinder(service));
    }

    @After
    public void release() {
        // Stops playback and clears the service so no audio carries over into the next test.
        service.stopAndClear();
    }

    private <T> T open(Class<T> type) {
        return open(type, new Intent());
    }

    private <T> T open(Class<T> type, Intent extras) {
        // Robolectric delivers the service connection on the main looper, so idling lets the bind
        // complete before the reader starts.
        ReaderManager.getInstance().bind(app);
        shadowOf(Looper.getMainLooper()).idle();
        ReaderActivity activity = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(app, ReaderActivity.class).putExtras(extras).putExtra("bookId", 7).putExtra("title", "Book")).setup().get();
        // Returns the activity's first fragment; the cast throws if it is of another type, which
        // fails the test.
        return type.cast(activity.getSupportFragmentManager().getFragments().get(0));
    }

    /** An mp3 book of two 10-second chapters. */
    private File mp3Book() throws Exception {
        // The book's info gives 20 seconds of audio in all.
        TestBooks book = new TestBooks("mp3", 1).info("audioDuration", 20);
        for (int i = 0; i < 2; i++) {
            // Chapter i starts at text offset and audio offset i * 10, so the second chapter
            // starts at 10.
            book.tocEntry(new JSONObject().put("title", "Ch" + (i + 1)).put("offset", i * 10).put("audioOffset", i * 10)
                    .put("wordCount", 10).put("audioFile", "c.m3u8"));
            // %03d gives the file names chapter-001.dat and chapter-002.dat.
            book.encrypted(String.format("Audio/chapter-%03d.dat", i + 1), mp3(10));
        }
        return book.write(app.getFilesDir(), 7);
    }

    /**
     * A phone-sized screen and native graphics make the view positions and line counts below come
     * from real layout and text measuring.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void playsChapterOneThenTheNextAndSetsAndCancelsATimer() throws Exception {
        mp3Book();
        PlayerFragment player = open(PlayerFragment.class);

        // Playback of the first chapter starts on its own when the player opens.
        runUntil(() -> service.isPlaying() && "Ch1".contentEquals(player.chapterNameText.getText()));
        assertEquals("Chapter 1 of 2", text(player.currentChapterText));
        // the skip time is the stored one
        assertEquals("15", text(player.fwdTimeText));
        assertEquals("15", text(player.bwdTimeText));
        // on a phone each control is on the screen, below the action bar, and its words on one line
        View screen = player.requireActivity().getWindow().getDecorView();
        // The action bar's height is the lowest top any control may have.
        int top = ((ReaderActivity) player.requireActivity()).getSupportActionBar().getHeight();
        for (int id : new int[]{R.id.collapse, R.id.toc, R.id.book_mark_icon, R.id.timer_icon, R.id.volume_icon, R.id.more,
                R.id.previous_button, R.id.bwd_seconds_button, R.id.play_button, R.id.fwd_seconds_button, R.id.next_button, R.id.speedup}) {
            View control = player.getView().findViewById(id);
            int[] at = new int[2];
            control.getLocationInWindow(at);
            // Each control must lie wholly between the action bar and the bottom of the window.
            assertTrue(at[1] >= top && at[1] + control.getHeight() <= screen.getHeight());
            if (control instanceof TextView) assertEquals(1, ((TextView) control).getLineCount());
        }
        // The elapsed label reaching 00:01 shows that playback time is advancing.
        runUntil(() -> text(player.currentDurationLabel).equals("00:01"));

        // Next moves to chapter 2, which must also be playing.
        player.getView().findViewById(R.id.next_button).performClick();
        runUntil(() -> service.isPlaying() && "Ch2".contentEquals(player.chapterNameText.getText()));
        assertEquals("Chapter 2 of 2", text(player.currentChapterText));

        // Item 0 sets an 8-minute timer, so the remaining time shows 07:5x during its first ten
        // seconds.
        pickTimer(player, 0);
        runUntil(() -> player.timerView.getVisibility() == View.VISIBLE && text(player.timerText).startsWith("07:5"));
        // Item 5 cancels the timer and hides its view.
        pickTimer(player, 5);
        runUntil(() -> player.timerView.getVisibility() == View.GONE);
    }

    @Test
    public void theHostsCoverShowsBehindTheTextReadersFooterAndOnThePlayer() throws Exception {
        // The manifest's PicassoProvider gives Picasso its context, as on a device.
        AppStart.startProviders();
        // A 4 by 4 PNG written to the files folder is the cover that the host passes by path.
        File cover = new File(app.getFilesDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(cover)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent extras = new Intent().putExtra("cover", cover.getPath());
        // A one-chapter text book opens in ReaderFragment, whose background should show the cover
        // once it loads.
        new TestBooks("epub", 10).info("length", 5).chapter("One", 0, "Once.").write(app.getFilesDir(), 7);
        ReaderFragment reader = open(ReaderFragment.class, extras);
        // The image loads asynchronously, so the test waits for the drawable.
        runUntil(() -> reader.coverBg.getDrawable() != null);

        // The same id is written again as an mp3 book, which opens in PlayerFragment.
        mp3Book();
        PlayerFragment player = open(PlayerFragment.class, extras);
        runUntil(() -> player.coverImage.getDrawable() != null);
    }

    @Test
    public void withNoServiceAndNoHostListenerTheControlsDoNothing() throws Exception {
        mp3Book();
        // Makes every bind to the service fail, so the player gets no service.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioPlayerService.class));
        PlayerFragment player = open(PlayerFragment.class);
        assertNull(player.audioService);
        // Nothing is asserted after this; the test passes if none of these clicks throws.
        player.coverCard.performClick();
        pickTimer(player, 1);
        player.getView().findViewById(R.id.action_book_details).performClick();
        player.getView().findViewById(R.id.action_save).performClick();
    }

    /** Opens the timer dialog and picks its item at the index (0 is 8 minutes, 5 is cancel). */
    private static void pickTimer(PlayerFragment player, int item) {
        // The timer icon opens a list dialog; idling lets it show before its item is clicked.
        player.getView().findViewById(R.id.timer_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        // Idling again runs what the choice queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(TextView view) {
        // Collapses every run of whitespace to one space and trims, so "Chapter 1\n of 2" reads
        // "Chapter 1 of 2".
        return view.getText().toString().replaceAll("\\s+", " ").trim();
    }

    @Test
    public void syncedChapterPlaysFromItsFooterAndTheSpokenWordIsHighlighted() throws Exception {
        // Offsets 0, 5, 10 and 12 in the sync map below are where Once, upon, a and time start in
        // this text.
        String text = "Once upon a time there was a reader who read.";
        // The chapter is marked for word-level audio sync, with its text stored plain and its
        // audio encrypted.
        new TestBooks("epub", 10).info("hasAudioSync", true).info("length", text.length())
                .tocEntry(new JSONObject().put("title", "One").put("offset", 0).put("length", text.length())
                        .put("audioFile", "a").put("hasAudioSync", true).put("syncMode", "word"))
                .plain("Text/chapter-001.html", TestBooks.encoded(text.getBytes()))
                .audioSync(1, new int[][]{{0, 0}, {5, 1000}, {10, 2000}, {12, 3000}})
                .encrypted("Audio/chapter-001.dat", mp3(10))
                .write(app.getFilesDir(), 7);
        // Opening a synced chapter shows the player footer and starts playback without any click.
        ReaderFragment reader = open(ReaderFragment.class);

        runUntil(() -> reader.playerFooter.getVisibility() == View.VISIBLE && service.isPlaying());
        shadowOf(Looper.getMainLooper()).idle();
        // After one more idle the footer has been laid out with a height.
        assertTrue(reader.playerFooter.getHeight() > 0);
        // The colour strip behind the footer is as tall as the close button's parent and as the
        // footer itself.
        assertEquals(((View) reader.playerClose.getParent()).getHeight(), reader.playerFooterColor.getHeight());
        assertEquals(reader.playerFooter.getHeight(), reader.playerFooterColor.getHeight());
        // The icon follows the service's PlaybackStateEvent, posted on its next tick.
        runUntil(() -> shadowOf(reader.playToggle.getDrawable()).getCreatedFromResId() == R.drawable.icon_pause);
        // The page on screen, whose text carries the highlight.
        ReaderPageFragment page = (ReaderPageFragment) reader.pagerAdapter.fragments.get(reader.pager.getCurrentItem());
        // upon is the second word; the highlight reaching it shows the sync map being followed as
        // playback advances.
        runUntil(() -> "upon".equals(spoken(page.textView.getText())));

        // Pausing swaps the icon to play and stops the service.
        reader.playToggle.performClick();
        runUntil(() -> shadowOf(reader.playToggle.getDrawable()).getCreatedFromResId() == R.drawable.ic_play);
        assertFalse(service.isPlaying());
        // play goes on from the word it paused at
        reader.playToggle.performClick();
        runUntil(() -> service.isPlaying());
        // Checked as soon as playback resumes, so the highlight is still on the word it paused at.
        assertEquals("upon", spoken(page.textView.getText()));

        // close stops the audio and hides the footer; a page of a synced chapter brings them back
        reader.playerClose.performClick();
        assertEquals(View.GONE, reader.playerFooter.getVisibility());
        assertFalse(service.isPlaying());
        // Called directly, as for a newly shown page of a synced chapter.
        reader.showPlayerIfSynced();
        runUntil(() -> reader.playerFooter.getVisibility() == View.VISIBLE && service.isPlaying());
        reader.playToggle.performClick();
        // The toggle pauses at once, so no wait is needed before this check.
        assertFalse(service.isPlaying());
    }

    /** The text under the page's coloured span, if any. */
    private static String spoken(CharSequence text) {
        // Text without spans has no highlight, so null.
        if (!(text instanceof Spanned)) return null;
        ForegroundColorSpan[] spans = ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class);
        // Uses the first coloured span found and returns the text it covers.
        return spans.length == 0 ? null : text.subSequence(((Spanned) text).getSpanStart(spans[0]), ((Spanned) text).getSpanEnd(spans[0])).toString();
    }

    @Test
    public void withNoShareFromTheHostThePdfAndTheAudioBookEndTheirSampleAtOnce() throws Exception {
        // One recorder counts sample ends across both books.
        PdfReaderFragmentTest.Recorder recorder = new PdfReaderFragmentTest.Recorder();
        Activity host = Robolectric.setupActivity(Activity.class);
        // No setPercentageView call this time, so the host gives no share and the sample should
        // end as soon as the book opens.
        new TestBooks("pdf", 10).encrypted("Text/DATA.DATA", PdfReaderFragmentTest.threePagePdf()).write(app.getFilesDir(), 7);
        new ReaderBuilder(host, 7).setReaderListener(recorder).build();
        // The PDF reader is built from the intent that ReaderBuilder started.
        Robolectric.buildActivity(ReaderActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        runUntil(() -> recorder.samplesEnded == 1);

        // Book 7 is rewritten as an mp3 book and opened the same way.
        mp3Book();
        new ReaderBuilder(host, 7).setReaderListener(recorder).build();
        Robolectric.buildActivity(ReaderActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        runUntil(() -> recorder.samplesEnded == 2);
        // An audio sample that ended at once leaves the service not playing.
        assertFalse(service.isPlaying());
    }

    @Test
    public void closingTheMiniPlayerTellsTheHost() throws Exception {
        // Granting the notification permission lets the service post its notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        mp3Book();
        List<Object> calls = new ArrayList<>();
        // A dynamic proxy records each listener call by name, plus the position passed to
        // onReaderClosed.
        ReaderListener listener = (ReaderListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ReaderListener.class},
                (proxy, method, args) -> {
                    // Position updates are left out so the expected list does not depend on how
                    // many arrive during playback.
                    if (!method.getName().equals("onPositionChanged")) calls.add(method.getName());
                    if (method.getName().equals("onReaderClosed")) calls.add(args[0]);
                    // Methods returning int, such as describeContents, get 0, since null cannot be
                    // unboxed to int.
                    return method.getReturnType() == int.class ? 0 : null;
                });
        List<Object> sessions = new ArrayList<>();
        // The stats proxy stores the argument of each onReadingSessionEnd call and returns null
        // for every method; the && runs add only when the name matches.
        StatsSessionListener stats = (StatsSessionListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{StatsSessionListener.class},
                (proxy, method, args) -> method.getName().equals("onReadingSessionEnd") && sessions.add(args[0]) ? null : null);
        Activity host = Robolectric.setupActivity(Activity.class);
        // The title given here is what the mini player shows below.
        new ReaderBuilder(host, 7).setTitle("Book").setReaderListener(listener).setReadingStatsListener(stats).setPercentageView(1f).build();
        ViewGroup content = host.findViewById(android.R.id.content);
        // The mini player is the last child added to the host's content view.
        View mini = content.getChildAt(content.getChildCount() - 1);
        assertEquals("Book", ((TextView) mini.findViewById(R.id.mini_player_title)).getText().toString());

        // the reader the host started plays the book; the service puts the bar back on the host,
        // its icon following the audio
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(ReaderActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        runUntil(() -> service.isPlaying() && mini.getParent() == content);
        // The play button shows the pause icon while audio plays.
        assertEquals(R.drawable.icon_pause, shadowOf(((ImageView) mini.findViewById(R.id.mini_player_play)).getDrawable()).getCreatedFromResId());

        // the reader that the notification opens has the host's listener
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(564);
        // The notification's content intent is read back as the intent it would launch, and a
        // reader is built from it.
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        ((PlayerFragment) reader.getSupportFragmentManager().getFragments().get(0)).getView().findViewById(R.id.action_book_details).performClick();

        // Read before closing, since this is the position the host should receive in
        // onReaderClosed.
        int position = service.getPosition();
        mini.findViewById(R.id.mini_player_close).performClick();
        // The book details click in the notification's reader reaches the same proxy, and closing
        // the mini player adds onReaderClosed with the position.
        assertEquals(List.of("onBookDetailsCLicked", "onReaderClosed", position), calls);
        // Closing also removes the mini player from the host.
        assertNull(mini.getParent());
        // the listening session reaches the host and none stays stored
        assertEquals(1, sessions.size());
        // Once the session has gone to the host, the database holds none.
        assertNull(BookDatabase.getInstance(app).loadSession());
    }
}
