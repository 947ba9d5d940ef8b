package app.pdfreader;

import static co.ixtara.reader.service.AudioPlayerServiceTest.mp3;
import static co.ixtara.reader.service.AudioPlayerServiceTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import binder.PlayerBinder;
import co.ixtara.reader.R;
import co.ixtara.reader.ReaderActivity;
import co.ixtara.reader.api.ReaderBuilder;
import co.ixtara.reader.api.ReaderListener;
import co.ixtara.reader.api.ReaderManager;
import co.ixtara.reader.service.AudioPlayerService;

import java.io.File;
import java.io.FileOutputStream;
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
import org.robolectric.shadows.ShadowDialog;

import player.MiniPlayer;
import player.MiniPlayerHolder;
import testutil.AppStart;
import testutil.TestBooks;

/** The audio book player screen, audio-synced reading and the host's mini player. */
@RunWith(RobolectricTestRunner.class)
public class PlayerFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioPlayerService service;

    @Before
    public void bindService() {
        // The process-wide mini player is left by an earlier test.
        MiniPlayer.instance = null;
        MiniPlayerHolder.getInstance().miniPlayer = null;
        service = Robolectric.buildService(AudioPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioPlayerService.class),
                new ComponentName(app, AudioPlayerService.class), new PlayerBinder(service));
        ReaderManager.getInstance().bind(app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void release() {
        service.stopAndClear();
    }

    private <T> T open(Class<T> type) {
        return open(type, new Intent());
    }

    private <T> T open(Class<T> type, Intent extras) {
        ReaderActivity activity = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(app, ReaderActivity.class).putExtras(extras).putExtra("bookId", 7).putExtra("title", "Book")).setup().get();
        return type.cast(activity.getSupportFragmentManager().getFragments().get(0));
    }

    /** An mp3 book of two 10-second chapters. */
    private File mp3Book() throws Exception {
        TestBooks book = new TestBooks("mp3", 1).info("audioDuration", 20);
        for (int i = 0; i < 2; i++) {
            book.tocEntry(new JSONObject().put("title", "Ch" + (i + 1)).put("offset", i * 10).put("audioOffset", i * 10)
                    .put("wordCount", 10).put("audioFile", "c.m3u8"));
            book.encrypted(String.format("Audio/chapter-%03d.dat", i + 1), mp3(10));
        }
        return book.write(app.getFilesDir(), 7);
    }

    @Test
    public void playsChapterOneThenTheNextAndSetsAndCancelsATimer() throws Exception {
        mp3Book();
        PlayerFragment player = open(PlayerFragment.class);

        runUntil(() -> service.isPlaying() && "Ch1".contentEquals(player.chapterNameText.getText()));
        assertEquals("Chapter 1 of 2", text(player.currentChapterText));
        runUntil(() -> text(player.currentDurationLabel).equals("00:01"));

        player.getView().findViewById(R.id.next_button).performClick();
        runUntil(() -> service.isPlaying() && "Ch2".contentEquals(player.chapterNameText.getText()));
        assertEquals("Chapter 2 of 2", text(player.currentChapterText));

        pickTimer(player, 0);
        runUntil(() -> player.timerView.getVisibility() == View.VISIBLE && text(player.timerText).startsWith("07:5"));
        pickTimer(player, 5);
        runUntil(() -> player.timerView.getVisibility() == View.GONE);
    }

    @Test
    public void theHostsCoverShowsBehindTheTextReadersFooterAndOnThePlayer() throws Exception {
        // The manifest's PicassoProvider gives Picasso its context, as on a device.
        AppStart.startProviders();
        File cover = new File(app.getFilesDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(cover)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent extras = new Intent().putExtra("cover", cover.getPath());
        new TestBooks("epub", 10).info("length", 5).chapter("One", 0, "Once.").write(app.getFilesDir(), 7);
        ReaderFragment reader = open(ReaderFragment.class, extras);
        runUntil(() -> reader.coverBg.getDrawable() != null);

        mp3Book();
        PlayerFragment player = open(PlayerFragment.class, extras);
        runUntil(() -> player.coverImage.getDrawable() != null);
    }

    /** Opens the timer dialog and picks its item at the index (0 is 8 minutes, 5 is cancel). */
    private static void pickTimer(PlayerFragment player, int item) {
        player.getView().findViewById(R.id.timer_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(TextView view) {
        return view.getText().toString().replaceAll("\\s+", " ").trim();
    }

    @Test
    public void syncedChapterPlaysFromItsFooterAndTheSpokenWordIsHighlighted() throws Exception {
        String text = "Once upon a time there was a reader who read.";
        new TestBooks("epub", 10).info("hasAudioSync", true).info("length", text.length())
                .tocEntry(new JSONObject().put("title", "One").put("offset", 0).put("length", text.length())
                        .put("audioFile", "a").put("hasAudioSync", true).put("syncMode", "word"))
                .plain("Text/chapter-001.html", TestBooks.encoded(text.getBytes()))
                .audioSync(1, new int[][]{{0, 0}, {5, 1000}, {10, 2000}, {12, 3000}})
                .encrypted("Audio/chapter-001.dat", mp3(10))
                .write(app.getFilesDir(), 7);
        ReaderFragment reader = open(ReaderFragment.class);

        runUntil(() -> reader.playerFooter.getVisibility() == View.VISIBLE && service.isPlaying());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reader.playerFooter.getHeight() > 0);
        assertEquals(((View) reader.playerClose.getParent()).getHeight(), reader.playerFooterColor.getHeight());
        assertEquals(reader.playerFooter.getHeight(), reader.playerFooterColor.getHeight());
        // The icon follows the service's PlaybackStateEvent, posted on its next tick.
        runUntil(() -> shadowOf(reader.playToggle.getDrawable()).getCreatedFromResId() == R.drawable.icon_pause);
        ReaderPageFragment page = (ReaderPageFragment) reader.pagerAdapter.pages.get(reader.pager.getCurrentItem());
        runUntil(() -> "upon".equals(spoken(page.textView.getText())));

        reader.playToggle.performClick();
        runUntil(() -> shadowOf(reader.playToggle.getDrawable()).getCreatedFromResId() == R.drawable.ic_play);
        assertFalse(service.isPlaying());
    }

    /** The text under the page's coloured span, if any. */
    private static String spoken(CharSequence text) {
        if (!(text instanceof Spanned)) return null;
        ForegroundColorSpan[] spans = ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class);
        return spans.length == 0 ? null : text.subSequence(((Spanned) text).getSpanStart(spans[0]), ((Spanned) text).getSpanEnd(spans[0])).toString();
    }

    @Test
    public void withNoShareFromTheHostThePdfAndTheAudioBookEndTheirSampleAtOnce() throws Exception {
        PdfReaderFragmentTest.Recorder recorder = new PdfReaderFragmentTest.Recorder();
        Activity host = Robolectric.setupActivity(Activity.class);
        new TestBooks("pdf", 10).encrypted("Text/DATA.DATA", PdfReaderFragmentTest.threePagePdf()).write(app.getFilesDir(), 7);
        new ReaderBuilder(host, 7).setReaderListener(recorder).build();
        Robolectric.buildActivity(ReaderActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        runUntil(() -> recorder.samplesEnded == 1);

        mp3Book();
        new ReaderBuilder(host, 7).setReaderListener(recorder).build();
        Robolectric.buildActivity(ReaderActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        runUntil(() -> recorder.samplesEnded == 2);
        assertFalse(service.isPlaying());
    }

    @Test
    public void closingTheMiniPlayerTellsTheHost() throws Exception {
        File book = mp3Book();
        List<Object> closed = new ArrayList<>();
        ReaderListener listener = (ReaderListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ReaderListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onReaderClosed")) closed.add(args[0]);
                    return method.getReturnType() == int.class ? 0 : null;
                });
        Activity host = Robolectric.setupActivity(Activity.class);
        new ReaderBuilder(host, 7).setTitle("Book").setReaderListener(listener).build();
        ViewGroup content = host.findViewById(android.R.id.content);
        View mini = content.getChildAt(content.getChildCount() - 1);
        assertEquals("Book", ((TextView) mini.findViewById(R.id.mini_player_title)).getText().toString());

        // the book plays from the reader; the service puts the bar back on the host
        service.open(book.getPath(), null, 15, 7, "Book");
        runUntil(() -> service.isPlaying() && mini.getParent() == content);
        int position = service.getPosition();
        mini.findViewById(R.id.mini_player_close).performClick();
        assertEquals(List.of(position), closed);
        assertNull(mini.getParent());
    }
}
