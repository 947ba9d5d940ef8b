/*
 * Robolectric tests that drive an AudioPlayerService through books written by TestBooks, and read
 * its state from both the service's player and the EventBus events it posts. The test instance
 * subscribes to those events for the length of each test. Each test opens a book, then turns the
 * main looper with runUntil until the player and the latest events reach an expected state.
 * Positions are asserted in milliseconds, with tolerances. The helpers build silent MP3 data and a
 * two-chapter book, and one test serves HLS playlists from a local HttpServer.
 */
package co.ixtara.reader.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import app.notes.NoteAddedEvent;
import app.notes.PositionEvent;
import co.ixtara.reader.R;
import co.ixtara.reader.ReaderActivity;
import co.ixtara.reader.api.ReaderListener;
import event.ChapterChangedEvent;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testutil.TestBooks;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioPlayerService service;
    /**
     * Latest chapter event, or null until the first one arrives, which open waits for.
     */
    private ChapterChangedEvent chapter;
    /**
     * Starts at -1 so that a wait such as position >= 2 cannot pass before any PositionEvent
     * arrives.
     */
    private int position = -1;
    private NoteAddedEvent note;

    /**
     * EventBus finds these handlers through register in setUp, and each handler keeps only the
     * latest event of its type.
     */
    @Subscribe
    public void on(ChapterChangedEvent event) { chapter = event; }

    @Subscribe
    public void on(PositionEvent event) { position = event.position; }

    @Subscribe
    public void on(NoteAddedEvent event) { note = event; }

    @Before
    public void setUp() {
        // Granted before the service is built, because the tests read the notification it posts
        // with id 564.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        EventBus.getDefault().register(this);
        // create() runs only onCreate, and playback starts later through open or openStream.
        service = Robolectric.buildService(AudioPlayerService.class).create().get();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // Ends playback between tests; the timer test shows that this call also ends the service's
        // timer threads.
        service.stopAndClear();
    }

    /** Silent MPEG-1 layer III, 32 kbit/s at 32 kHz: 144-byte frames of 36 ms. */
    public static byte[] mp3(int seconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] frame = new byte[144];
        frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = 0x18; frame[3] = (byte) 0xC4;
        // Gives seconds * 1000 / 36 frames, rounded down: 10 s gives 277 frames, about 9.97 s of
        // audio, and 12 s gives 333 frames.
        for (int i = 0; i < seconds * 1000 / 36; i++) out.write(frame, 0, frame.length);
        return out.toByteArray();
    }

    /** An mp3 book of two 10-second chapters, with its audio in the book or not. */
    private File book(int id, boolean withAudio, String baseUrl) throws Exception {
        // The toc offsets and audioOffsets step by 10, so book position i * 10 starts chapter i
        // and one position unit is one second of audio.
        TestBooks book = new TestBooks("mp3", 1).info("audioDuration", 20).info("baseUrl", baseUrl);
        for (int i = 0; i < 2; i++) {
            book.tocEntry(new JSONObject().put("title", "Ch" + i).put("offset", i * 10)
                    .put("audioOffset", i * 10).put("wordCount", 10).put("audioFile", "c" + i + ".m3u8"));
            // the second chapter's file is longer, to tell them apart
            if (withAudio) book.encrypted(String.format("Audio/chapter-%03d.dat", i + 1), mp3(10 + 2 * i));
        }
        return book.write(app.getFilesDir(), id);
    }

    private void open(int position) throws Exception {
        // Book id 7 is the id that the notification's tap intent is checked to carry.
        service.open(book(7, true, "").getPath(), null, position, 7, "Book");
        runUntil(() -> service.isPlaying() && chapter != null);
    }

    /** Runs the main looper (and with it the player's clock) until the condition holds. */
    public static void runUntil(BooleanSupplier condition) throws Exception {
        // 20 s of wall time bound the loop, and the assert after it fails the test instead of
        // letting it hang.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each pass moves the main looper's clock 10 ms, which runs posted work and advances
            // the player, and the sleep lets background threads run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    private boolean paused() {
        // False while no player exists, so a true result means a player that is present and
        // paused.
        return service.player != null && !service.player.getPlayWhenReady();
    }

    private long at() {
        return service.player.getCurrentPosition();
    }

    @Test
    public void playsBookWithItsControlsAndEvents() throws Exception {
        open(0);
        // Keeps chapter 0's audio file path, so the test can later check that the file was removed
        // once the chapter ended.
        File firstAudio = new File(service.player.getCurrentMediaItem().localConfiguration.uri.getPath());
        // Waits for 2 s of playback to be reported through both the chapter event and
        // PositionEvent.
        runUntil(() -> chapter.currentPosition >= 2 && position >= 2);
        assertEquals("Ch0", chapter.chapterName);
        assertEquals(2, chapter.chapterCount);
        assertEquals(10, chapter.chapterDuration);
        assertEquals(20, chapter.totalDuration);
        // -2 is also the status the sleep timer test expects after a cancel, when no timer is
        // active.
        assertEquals(-2, chapter.timerStatus);

        service.togglePlayPause();
        assertFalse(service.isPlaying());
        service.togglePlayPause();
        assertTrue(service.isPlaying());

        long before = at();
        service.seekForward(3000);
        // The 100 ms tolerance allows for the player's clock moving between calls.
        assertEquals(before + 3000, at(), 100);
        service.seekBack(2000);
        assertEquals(before + 1000, at(), 100);
        // The argument is in seconds: 8 gives 8000 ms.
        service.seekToSecond(8);
        assertEquals(8000, at(), 100);
        // an mp3 book has no word times: a word seek leaves the audio where it is
        service.seekToWord(3);
        assertEquals(8000, at(), 100);

        // Playback may stall after the seeks, so the test waits for playing again before it
        // changes speed.
        runUntil(() -> service.isPlaying());
        // Speed index 3 is expected to map to 1.5x.
        service.setSpeedIndex(3);
        assertEquals(1.5f, service.player.getPlaybackParameters().speed, 0f);

        service.postNote("a note");
        assertEquals("a note", note.note.getDisplayText());
        // The note is anchored at the service's current book position.
        assertEquals(service.getPosition(), note.note.getFromOffset());

        // The chapter ends and the next one plays from its start.
        runUntil(() -> chapter.chapterIndex == 1 && service.isPlaying());
        assertEquals("Ch1", chapter.chapterName);
        // A new chapter starts within 500 ms of its beginning.
        assertTrue(at() < 500);
        // Book position past 10 means playback is inside chapter 1, whose offset is 10.
        runUntil(() -> position > 10);
        // the chapter that ended leaves no audio taken out of the book
        assertFalse(firstAudio.exists());

        // after 5 s "previous" restarts the chapter, before that it goes to the one before
        service.seekToSecond(6);
        // 6 s is past the 5 s limit, so the first previous seeks to 0, and from 0 the second
        // previous goes to chapter 0.
        service.playPrevious();
        assertEquals(0, at());
        service.playPrevious();
        runUntil(() -> chapter.chapterIndex == 0 && service.isPlaying());
        service.playNext();
        runUntil(() -> chapter.chapterIndex == 1 && service.isPlaying());
    }

    @Test
    public void opensAndSeeksToBookPositions() throws Exception {
        // Position 15 is 5 units past chapter 1's offset of 10, so playback starts 5 s into
        // chapter 1.
        open(15);
        assertEquals(1, chapter.chapterIndex);
        // Chapter 1's audio is mp3(12), longer than chapter 0's 10 s, which shows the second file
        // is the one loaded.
        assertTrue(service.player.getDuration() > 11000);
        assertEquals(5000, at(), 200);
        // a position in the chapter that plays (from the table of contents or a note)
        service.seekToPosition(12);
        runUntil(() -> service.isPlaying());
        // Position 12 minus chapter 1's offset of 10 gives 2 s.
        assertEquals(2000, at(), 200);
        service.seekToPosition(3);
        runUntil(() -> chapter.chapterIndex == 0 && service.isPlaying());
        // Position 3 is in chapter 0, which has offset 0, so playback is 3 s in.
        assertEquals(3000, at(), 200);
        // a jump while the next chapter's audio is still being taken out of the book
        service.playNext();
        service.seekToPosition(12);
        runUntil(() -> chapter.chapterIndex == 1 && service.isPlaying());
        assertEquals(2000, at(), 200);
    }

    @Test
    public void seeksToTheWordsOfASyncedChapter() throws Exception {
        String text = "Once upon a time there was a reader who read.";
        // With formatVersion 10, TestBooks stores the toc deflated and encrypted.
        File book = new TestBooks("epub", 10).info("hasAudioSync", true).info("length", text.length())
                .tocEntry(new JSONObject().put("title", "One").put("offset", 0).put("length", text.length())
                        .put("audioFile", "a").put("hasAudioSync", true).put("syncMode", "word"))
                .plain("Text/chapter-001.html", TestBooks.encoded(text.getBytes()))
                .audioSync(1, new int[][]{{0, 0}, {5, 1000}, {10, 2000}, {12, 3000}})
                .encrypted("Audio/chapter-001.dat", mp3(10)).write(app.getFilesDir(), 9);
        service.open(book.getPath(), null, 0, 9, "Book");
        runUntil(() -> service.isPlaying());
        // a word after the last synced one is in the last one's stretch
        service.seekToWord(17);
        assertEquals(3000, at(), 100);
    }

    @Test
    public void timerThreadsEndWhenPlaybackPausesOrClosesOrTheServiceEnds() throws Exception {
        // Timer threads already alive are recorded, so that only the service's new ones count.
        Set<Thread> before = timers();
        open(0);
        endsTimers(before, service::togglePlayPause);
        // Resumes, so that stopAndClear is tried while timers run again.
        service.togglePlayPause();
        endsTimers(before, service::stopAndClear);
        open(0);
        endsTimers(before, service::onDestroy);
    }

    /** Checks that the service has timer threads running, and that the step ends them. */
    private static void endsTimers(Set<Thread> before, Runnable step) throws Exception {
        // Names starting with "Timer-" are java.util.Timer's default thread names.
        Set<Thread> running = timers();
        running.removeAll(before);
        assertFalse(running.isEmpty());
        step.run();
        // The step must end every thread that was new before it ran.
        runUntil(() -> running.stream().noneMatch(Thread::isAlive));
    }

    private static Set<Thread> timers() {
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().startsWith("Timer-")) timers.add(thread);
        return timers;
    }

    @Test
    public void sleepTimerPausesAfterItsTimeOrAtTheChapterEnd() throws Exception {
        open(0);
        // Cancel takes back "end of chapter" on a service that never had a timed timer, and a
        // timer that another replaced, both cancelled, pauses nothing.
        service.setSleepTimer(0, true);
        service.cancelSleepTimer();
        // Makes the service post a fresh chapter event, so the status can be read at once.
        service.postProgress();
        assertEquals(-2, chapter.timerStatus);
        service.setSleepTimer(1000, false);
        service.setSleepTimer(2000, false);
        service.cancelSleepTimer();
        // Runs past the points where the 1 s and 2 s timers would have fired.
        runUntil(() -> at() > 2500 || paused());
        assertFalse(paused());

        // the notification shows pause while playing; the timer's pause shows play there and on the player
        service.togglePlayPause();
        service.togglePlayPause();
        service.setSleepTimer(500, false);
        runUntil(this::paused);
        assertFalse(chapter.playing);
        // Action 1 is the Play/Pause button, as the notification test checks by its title.
        assertEquals(R.drawable.ic_play, shadowOf(app.getSystemService(NotificationManager.class)).getNotification(564).actions[1].getIcon().getResId());

        service.togglePlayPause();
        long start = at();
        // From start ms in the 10 s chapter 0, 15 s of play spends 10000 - start ms there and
        // start + 5000 ms in chapter 1.
        service.setSleepTimer(15000, false);
        // A positive status means a timed timer is counting.
        runUntil(() -> chapter.timerStatus > 0);
        runUntil(this::paused);
        assertEquals(1, chapter.chapterIndex);
        assertEquals(start + 5000, at(), 300);

        service.cancelSleepTimer();
        // Position 8 is 2 s before the end of chapter 0.
        service.seekToPosition(8);
        runUntil(() -> service.isPlaying() && chapter.chapterIndex == 0);
        service.setSleepTimer(0, true);
        runUntil(() -> chapter.timerStatus == 0);
        assertFalse(service.isPlaying());
        // The end-of-chapter timer pauses without moving on to chapter 1.
        assertEquals(0, chapter.chapterIndex);
    }

    @Test
    public void notificationShowsTheBookAndDrivesPlayback() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        open(0);
        // 564 is the id under which the service posts its notification.
        Notification shown = shadowOf(manager).getNotification(564);
        assertEquals("Book", shown.extras.getString(Notification.EXTRA_TITLE));
        // Kept to compare with the session of the rebuilt notification.
        Object session = shown.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION);
        assertEquals("Previous", shown.actions[0].title);
        assertEquals("Play/Pause", shown.actions[1].title);
        assertEquals("Next", shown.actions[2].title);
        // a tap opens the reader on this book
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ReaderActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(7, tap.getIntExtra("bookId", 0));

        // Sends the action through onStartCommand, as a notification button's intent would.
        command("ACTION_PLAY_PAUSE");
        assertFalse(service.isPlaying());
        // the rebuilt notification keeps its media session
        assertEquals(session, shadowOf(manager).getNotification(564).extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        command("ACTION_NEXT");
        runUntil(() -> chapter.chapterIndex == 1 && service.isPlaying());
        service.seekToSecond(6);
        // 6 s into chapter 1, so previous restarts chapter 1 instead of changing chapter.
        command("ACTION_PREVIOUS");
        assertEquals(0, at());
        assertEquals("Book", shadowOf(manager).getNotification(564).extras.getString(Notification.EXTRA_TITLE));

        // Close pauses playback and removes the notification, and a later stop action also makes
        // the service stop itself.
        command("ACTION_CLOSE");
        assertFalse(service.isPlaying());
        assertNull(shadowOf(manager).getNotification(564));
        command("stop");
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(manager).getNotification(564));
    }

    private void command(String action) {
        service.onStartCommand(new Intent(app, AudioPlayerService.class).setAction(action), 0, 1);
    }

    @Test
    public void sampleStopsAtItsShare() throws Exception {
        List<String> calls = new ArrayList<>();
        service.setListener((ReaderListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ReaderListener.class}, (proxy, method, args) -> calls.add(method.getName()) ? null : null));
        // A share of 0.1 of the 20 s book is 2 s, hence the at() >= 2000 check.
        service.setBookAccess(0.1);
        open(0);
        // the check goes on after a pause
        service.togglePlayPause();
        service.togglePlayPause();
        // The check runs every 5 s of real time: the player's clock is held past the share.
        long end = System.currentTimeMillis() + 12000;
        while (service.isPlaying() && System.currentTimeMillis() < end) {
            // Past 3 s the looper is idled for 0 ms, so the audio clock holds while real time runs
            // on to the next 5 s check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(at() < 3000 ? 10 : 0));
            Thread.sleep(10);
        }
        assertFalse(service.isPlaying());
        assertTrue(at() >= 2000);
        // Exactly one listener call was made, and it was onSampleEnded.
        assertEquals(List.of("onSampleEnded"), calls);
    }

    @Test
    public void playsChapterFromBaseUrlByHls() throws Exception {
        // Written from the server's handler thread and read from the test thread.
        List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            // Playlist paths get a one-segment playlist that lists c0.mp3, and every other path
            // gets 10 s of MP3.
            byte[] body = exchange.getRequestURI().getPath().endsWith(".m3u8")
                    ? "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nc0.mp3\n#EXT-X-ENDLIST\n".getBytes()
                    : mp3(10);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/";
            // The book holds no audio, so each chapter's audio must be fetched from baseUrl joined
            // with the chapter's audioFile.
            service.openStream(book(8, false, base).getPath(), null, 0, 8, "Book");
            runUntil(() -> service.isPlaying() && at() > 1000);
            assertEquals("/audio/c0.m3u8", requests.get(0));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the port bound.
            server.stop(0);
        }
    }
}
