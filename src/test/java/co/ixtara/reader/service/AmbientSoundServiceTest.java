/*
 * Tests AmbientSoundService with a sound pack served over HTTP from a local server that is started
 * for each test. Setup registers the test on the default EventBus, so download progress, the
 * download result and the end of pack loading land in fields that the test thread polls with
 * AudioPlayerServiceTest.runUntil. It also points the service's static pack URL at the server. The
 * first test drives the service through the reader's ambient sound dialog: a failed download, a
 * good one, volume changes and presets, silence while the reader is stopped, and a reload on a new
 * bind. The second checks that a failed download leaves nothing behind.
 */
package co.ixtara.reader.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.net.Uri;

import ambient.ServiceBinder;
import audio.SoundPlayer;
import app.notes.DownloadProgressEvent;
import app.pdfreader.ReaderFragment;
import co.ixtara.reader.ReaderActivity;
import co.ixtara.reader.R;
import dialog.AmbientSoundDialog;
import app.notes.DownloadResultEvent;
import event.SoundsLoadedEvent;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import testutil.TestBooks;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AmbientSoundServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A thread-safe list and volatile fields are used because events may be delivered on the
     * thread that posts them, not on the test thread that reads them.
     */
    private final List<Integer> progress = new CopyOnWriteArrayList<>();
    /**
     * Stays null until a DownloadResultEvent arrives, so tests can wait for any result.
     */
    private volatile Boolean result;
    private volatile boolean loaded;
    private HttpServer server;

    @Subscribe
    public void on(DownloadProgressEvent event) { progress.add(event.percent); }

    @Subscribe
    public void on(DownloadResultEvent event) { result = event.success; }

    @Subscribe
    public void on(SoundsLoadedEvent event) { loaded = true; }

    @Before
    public void setUp() throws Exception {
        EventBus.getDefault().register(this);
        byte[] pack = pack();
        // Port 0 lets the system pick a free port on the loopback address; the chosen port is read
        // back to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ambient.yqta", exchange -> {
            exchange.sendResponseHeaders(200, pack.length);
            exchange.getResponseBody().write(pack);
            exchange.close();
        });
        server.start();
        // packUrl is static, so it is reset here before every test, undoing the failing URLs that
        // tests set.
        AmbientSoundService.packUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/ambient.yqta";
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        server.stop(0);
    }

    /** A pack of two sounds and their presets (levels out of 100). */
    private static byte[] pack() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("pack.json"));
            zip.write(("{\"sounds\": [\"rain\", \"wind\"], \"primaryPresets\": [{\"rain\": 50, \"wind\": 0},"
                    + " {\"rain\": 0, \"wind\": 80}], \"secondaryPresets\": [{\"rain\": 100}]}").getBytes());
            for (String name : new String[]{"rain", "wind"}) {
                zip.putNextEntry(new ZipEntry("ogg/" + name + ".ogg"));
                // The sound entries are 3000 zero bytes, not real audio; addMediaInfo tells the
                // shadow media player how to treat them.
                zip.write(new byte[3000]);
                zip.putNextEntry(new ZipEntry("img/" + name + ".png"));
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, zip);
            }
        }
        return out.toByteArray();
    }

    private void addMediaInfo(AmbientSoundService service) {
        // Registers a 10000 ms duration with no preparation delay for each sound file, so
        // ShadowMediaPlayer can prepare and play the players the service makes.
        for (String name : service.getSoundNames()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(new File(service.getSoundPath(name)))),
                    new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
    }

    /** The reader's more menu opens the dialog; the reader pauses the sounds while it is stopped. */
    @Test
    public void readersDialogDownloadsPackAndItsSoundsPlayWhileTheReaderRuns() throws Exception {
        AmbientSoundService service = Robolectric.buildService(AmbientSoundService.class).create().bind().get();
        // Makes any bindService for the service's intent receive this instance's binder, so the
        // reader and the dialog talk to the service the test holds.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AmbientSoundService.class),
                new ComponentName(app, AmbientSoundService.class), new ServiceBinder(service));
        new TestBooks("epub", 10).chapter("One", 0, "A few words.").info("length", 12).write(app.getFilesDir(), 5);
        ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(app, ReaderActivity.class).putExtra("bookId", 5)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ReaderFragment fragment = (ReaderFragment) reader.get().getSupportFragmentManager().getFragments().get(0);
        fragment.toggleMoreMenu(null);
        fragment.getView().findViewById(R.id.action_ambient_sound).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AmbientSoundDialog dialog = fragment.ambientDialog;
        assertFalse(service.hasPack());
        // a failed download offers the download again at once
        String url = AmbientSoundService.packUrl;
        // '/missing.yqta' matches no context on the server, so this download fails.
        AmbientSoundService.packUrl = url.replace("ambient", "missing");
        dialog.downloadButton.performClick();
        AudioPlayerServiceTest.runUntil(() -> result != null);
        assertEquals(View.VISIBLE, dialog.downloadButton.getVisibility());
        assertEquals(View.GONE, dialog.progress.getVisibility());
        AmbientSoundService.packUrl = url;
        dialog.downloadButton.performClick();
        // The list is full once both sounds from the pack have rows.
        AudioPlayerServiceTest.runUntil(() -> dialog.soundList.getChildCount() == 2);
        // Sound names exist only after the pack is loaded, so media info is added here.
        addMediaInfo(service);
        assertEquals(Boolean.TRUE, result);
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertFalse(service.isDownloading());
        assertArrayEquals(new String[]{"rain", "wind"}, service.getSoundNames());
        ImageView picture = dialog.soundList.getChildAt(1).findViewById(R.id.ambient_sound_image);
        assertNotNull(((BitmapDrawable) picture.getDrawable()).getBitmap());

        SeekBar wind = dialog.soundList.getChildAt(1).findViewById(R.id.ambient_sound_volume);
        // The seek bar runs from 0 to 10: progress 6 gives a player volume of 0.6.
        shadowOf(wind).getOnSeekBarChangeListener().onProgressChanged(wind, 6, true);
        assertEquals(0.6f, shadowOf(service.players[1].mainPlayer).getLeftVolume(), 0.001f);
        assertEquals(6, service.getVolume("wind"));
        // Preset levels out of 100 appear on the same 0 to 10 scale: the first primary preset's 50
        // and 0 become 5 and 0, the second's 0 and 80 become 0 and 8, and the secondary preset's
        // 100 becomes 10.
        service.nextPrimaryPreset();
        assertEquals(5, service.getVolume("rain"));
        assertEquals(0, service.getVolume("wind"));
        service.nextPrimaryPreset();
        assertEquals(0, service.getVolume("rain"));
        assertEquals(8, service.getVolume("wind"));
        service.nextSecondaryPreset();
        assertEquals(10, service.getVolume("rain"));
        // a sound turned down to 0 stays silent when the reader comes back
        shadowOf(wind).getOnSeekBarChangeListener().onProgressChanged(wind, 6, true);
        shadowOf(wind).getOnSeekBarChangeListener().onProgressChanged(wind, 0, true);

        // While the reader is stopped, the sounds are silenced.
        reader.pause().stop();
        assertEquals(0, service.getVolume("rain"));
        reader.start();
        // On start the levels come back, except for wind, which was set to 0 and stays there.
        assertEquals(10, service.getVolume("rain"));
        assertEquals(0, service.getVolume("wind"));

        // a new bind loads the pack again and lets go of the sound that played
        SoundPlayer rain = service.players[0];
        // Cleared so the wait below sees only the load that this bind starts.
        loaded = false;
        service.onBind(new Intent());
        AudioPlayerServiceTest.runUntil(() -> loaded);
        // END means the old rain player was released when the pack was loaded again.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(rain.mainPlayer).getState());
    }

    @Test
    public void failedDownloadLeavesNoPack() throws Exception {
        AmbientSoundService.packUrl = AmbientSoundService.packUrl.replace("ambient", "missing");
        // The service is only created, not bound, and the download is started on it directly.
        AmbientSoundService service = Robolectric.buildService(AmbientSoundService.class).create().get();
        service.downloadPack();
        // Waits both for the result and for the download flag to drop, so the file check below
        // sees the finished state.
        AudioPlayerServiceTest.runUntil(() -> result != null && !service.isDownloading());
        assertFalse(result);
        // A failed download keeps no pack file in app storage.
        assertFalse(new File(app.getFilesDir(), "ambient.yqta").exists());
        assertFalse(service.hasPack());
    }
}
