package co.ixtara.reader.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import co.ixtara.reader.ReaderActivity;
import co.ixtara.reader.service.AmbientSoundService;
import co.ixtara.reader.service.AudioPlayerService;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: runs ExampleHostActivity under Robolectric with the book chosen by the
 * system property "book" (text, pdf or audio), opens the reader it starts and prints what the
 * reader's screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // Chosen with -Dbook=pdf or -Dbook=audio; the text book is the default.
        String book = System.getProperty("book", "text");
        // Robolectric hands bound services no binder of its own: the running services' are given.
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> type : Arrays.asList(AudioPlayerService.class, AmbientSoundService.class)) {
            Service service = Robolectric.buildService(type).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                    new ComponentName(app, type), service.onBind(new Intent()));
        }
        // setup runs the host through onResume, so the book is written and the reader's intent is
        // sent.
        ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class,
                new Intent().putExtra("book", book)).setup().get();
        // Robolectric records started activities instead of launching them, so the reader is built
        // here from that intent.
        Intent readerIntent = shadowOf(host).getNextStartedActivity();
        AppCompatActivity reader = Robolectric.buildActivity(ReaderActivity.class, readerIntent).setup().get();
        // This advances the main looper by 2 seconds in 10 ms steps. The short real sleeps give
        // work on other threads time to finish and post back.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        System.out.println("== The reader shows the " + book + " book:");
        System.out.println("title: " + reader.getSupportActionBar().getTitle());
        print(reader.getWindow().getDecorView());
    }

    /** Prints the text of every shown TextView, in layout order. */
    private static void print(View view) {
        // Hidden or gone views are skipped together with their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // getResourceEntryName needs a real id, so a TextView without one is printed under
            // android.R.id.text1's name.
            System.out.println(view.getResources().getResourceEntryName(view.getId() == View.NO_ID ? android.R.id.text1 : view.getId())
                    + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
