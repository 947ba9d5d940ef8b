/*
 * Exercises SettingsActivity under Robolectric. The keep-awake switch is driven by a real touch,
 * and three list dialogs are driven by clicking a row and then a choice, after which a
 * ReaderSettings instance is read to confirm what was saved. A second test recreates the activity
 * and counts its fragments. Each step that posts work to the main thread is followed by idling the
 * main looper, so the dialog or the saved value exists before the next assertion.
 */
package co.ixtara.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import player.ReaderSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private SettingsActivity activity;

    @Before
    public void open() throws Exception {
        // Stored before the activity is built, so the switch starts checked and the tap below must
        // turn it off.
        ReaderSettings.getInstance(RuntimeEnvironment.getApplication()).setKeepScreenOn(true);
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Taps the settings row, then row `choice` of the dialog it opens. */
    private void choose(int row, int choice) {
        activity.findViewById(row).performClick();
        // The dialog fragment is only added once the main looper runs the pending transaction.
        shadowOf(Looper.getMainLooper()).idle();
        // Settings dialogs are expected under the tag 'tag'.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag");
        ((AlertDialog) dialog.getDialog()).getListView().performItemClick(null, choice, choice);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the middle of a view as a finger does, through the window. */
    private static void tap(View view) {
        int[] at = new int[2];
        // Window coordinates are used because the events go to the root view, which hit-tests them
        // down to the tapped view.
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // An up 50 ms after the down, at the same point, makes the framework treat the pair as one
        // click.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheSettingsAndSavesTheDialogsChoices() {
        SwitchCompat keepAwake = activity.findViewById(R.id.isKeepAwakeUsed);
        assertTrue(keepAwake.isChecked());
        // A tap on the switch itself flips its setting once.
        tap(keepAwake);
        assertFalse(keepAwake.isChecked());

        choose(R.id.reader_animation, 3);
        choose(R.id.page_number, 1);
        // Choice 2 of the skip-time dialog is stored as 30000 ms, as the saved seekInterval below
        // shows.
        choose(R.id.player_skip_time, 2);

        ReaderSettings saved = new ReaderSettings(activity);
        assertEquals(3, saved.pageTransition);
        assertEquals(1, saved.progressMode);
        assertEquals(30000, saved.seekInterval);
        assertFalse(saved.keepScreenOn);
    }

    @Test
    public void aRecreatedScreenHoldsOneSettingsFragment() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // A recreated activity must not add a second settings fragment beside the restored one.
        controller.recreate();
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
    }
}
