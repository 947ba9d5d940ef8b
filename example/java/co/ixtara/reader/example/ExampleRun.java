package co.ixtara.reader.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import co.ixtara.reader.ReaderActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: runs ExampleHostActivity under Robolectric with the book chosen by the
 * system property "book" (text, pdf or audio), opens the reader it starts and prints what the
 * reader's screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        String book = System.getProperty("book", "text");
        ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class,
                new Intent().putExtra("book", book)).setup().get();
        Intent readerIntent = shadowOf(host).getNextStartedActivity();
        AppCompatActivity reader = Robolectric.buildActivity(ReaderActivity.class, readerIntent).setup().get();
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        System.out.println("== The reader shows the " + book + " book:");
        System.out.println("title: " + reader.getSupportActionBar().getTitle());
        print(reader.getWindow().getDecorView());
    }

    /** Prints the text of every shown TextView, in layout order. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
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
