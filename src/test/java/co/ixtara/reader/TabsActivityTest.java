/*
 * Checks the two list tabs of TabsActivity: the table of contents and the notes-and-marks list.
 * Setup writes a two-chapter book and passes its path through TabsActivity's static setter, and
 * each test sets the static tab list before the activity is built. openTab checks which pager page
 * the intent opened and returns that page's list. chosenOffset taps a row and reads the offset the
 * activity returns as it finishes.
 */
package co.ixtara.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import co.ixtara.reader.api.NotesAndMarks;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testutil.TestBooks;

@RunWith(RobolectricTestRunner.class)
public class TabsActivityTest {
    private TabsActivity activity;

    @Before
    public void writeBook() throws Exception {
        // Chapters start at offsets 0 and 120 of a 200-long book; with page ends 99 and 199,
        // offset 120 lies on page 2.
        String book = new TestBooks("epub", 5).info("length", 200)
                .chapter("First", 0, "Alpha text.")
                .chapter("Second", 120, "Beta text.")
                .index("pages.json", new JSONArray("[99, 199]"))
                .write(RuntimeEnvironment.getApplication().getFilesDir(), 7).getPath();
        TabsActivity.setBookPath(book);
    }

    /** Opens TabsActivity as the reader does and returns the list on the shown page. */
    private ListView openTab(Intent intent, int page) {
        activity = Robolectric.buildActivity(TabsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Page 0 holds the notes list; other pages are searched for the standard android list
            // id.
            View found = f.getView().findViewById(page == 0 ? R.id.notes_list : android.R.id.list);
            if (found != null) {
                return (ListView) found;
            }
        }
        throw new AssertionError("no list on page " + page);
    }

    private static String text(ListView list, int position, int id) {
        // Builds a fresh row view from the adapter, with no recycled view, to read one of its text
        // fields.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private long chosenOffset(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // -1 comes back when the result has no gotoPosition extra.
        return shadowOf(activity).getResultIntent().getLongExtra("gotoPosition", -1);
    }

    @Test
    public void tocTabListsTheChaptersAndReturnsTheChosenOne() {
        TabsActivity.setTabList(new ArrayList<>());
        // A plain intent opens page 1, the table of contents.
        ListView toc = openTab(new Intent(), 1);

        assertEquals(2, toc.getAdapter().getCount());
        assertEquals("Second", text(toc, 1, R.id.item_title));
        assertEquals(activity.getString(R.string.page) + " 2", text(toc, 1, R.id.item_detail));
        assertEquals(120L, chosenOffset(toc, 1));
    }

    @Test
    public void notesTabGroupsTheMarksAndReturnsTheTappedOne() {
        TabsActivity.setTabList(new ArrayList<>(Arrays.asList(
                new NotesAndMarks(150, 160, NotesAndMarks.TYPE_NOTE, "a note", 0, 0),
                new NotesAndMarks(30, 30, NotesAndMarks.TYPE_BOOKMARK, "a bookmark", 0, 0),
                new NotesAndMarks(60, 70, NotesAndMarks.TYPE_HIGHLIGHT, "a highlight", 0, 0))));
        // Type 222 makes the activity open on page 0, the notes page.
        ListView notes = openTab(new Intent().putExtra("type", 222), 0);

        // Bookmarks, highlights and notes, each under its header.
        assertEquals(6, notes.getAdapter().getCount());
        // Rows run bookmark header, bookmark, highlight header, highlight, note header, note, so
        // the highlight is row 3.
        assertEquals("a highlight", text(notes, 3, R.id.item_title));
        // The detail names the mark's chapter and its place in the book: offset 60 of a 200-long
        // book is 30%.
        assertEquals("First - 30%", text(notes, 3, R.id.item_detail));
        // The chosen mark returns its start offset, 60.
        assertEquals(60L, chosenOffset(notes, 3));
    }
}
