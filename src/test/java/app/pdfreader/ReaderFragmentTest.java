package app.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import co.ixtara.reader.R;
import co.ixtara.reader.ReaderActivity;
import co.ixtara.reader.TabsActivity;
import co.ixtara.reader.api.NotesAndMarks;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testutil.TestBooks;

/** A three-chapter text book opened in ReaderActivity as ReaderBuilder starts it. */
@RunWith(RobolectricTestRunner.class)
public class ReaderFragmentTest {
    private ActivityController<ReaderActivity> controller;
    private ReaderFragment reader;

    private ReaderFragment open(ArrayList<NotesAndMarks> marks) throws Exception {
        Activity host = Robolectric.setupActivity(Activity.class);
        new TestBooks("epub", 5).info("length", 300)
                .chapter("One", 0, "The first chapter opens the book.")
                .chapter("Two", 100, "The second chapter goes on.")
                .chapter("Three", 200, "The third chapter tells of zebras.")
                .index("pages.json", new JSONArray("[99, 199, 299]"))
                .write(host.getFilesDir(), 7);
        Intent intent = new Intent(host, ReaderActivity.class).putExtra("bookId", 7)
                .putExtra("notesAndMarks", marks).putExtra("position", 0);
        controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ReaderFragment) reader = (ReaderFragment) fragment;
        }
        idle();
        return reader;
    }

    /** Lets the loaders' background threads finish and the posted work run. */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    /** Starts TabsActivity with the intent the reader launched, taps the entry and returns its result. */
    private void choose(int tab, int position) throws Exception {
        Intent toTabs = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, toTabs).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            View list = f.getView().findViewById(tab == 0 ? R.id.notes_list : android.R.id.list);
            if (list != null) {
                ((ListView) list).performItemClick(null, position, position);
            }
        }
        shadowOf(controller.get()).receiveResult(toTabs, shadowOf(tabs).getResultCode(), shadowOf(tabs).getResultIntent());
        idle();
    }

    private int shownOffset() {
        return reader.pagerAdapter.pageStartOffset(reader.pager.getCurrentItem());
    }

    @Test
    public void tocEntryJumpsToItsChapterWithAnUndoStep() throws Exception {
        open(null);
        reader.tocText.performClick();
        choose(1, 2);

        assertEquals(200, shownOffset());
        assertEquals("Three", reader.tocText.getText().toString());
        assertEquals(reader.getString(R.string.page) + " 1", reader.undoText.getText().toString());
        reader.undoText.performClick();
        idle();
        assertEquals(0, shownOffset());
    }

    @Test
    public void noteEntryJumpsToItsPage() throws Exception {
        ArrayList<NotesAndMarks> marks = new ArrayList<>();
        marks.add(new NotesAndMarks(210, 216, NotesAndMarks.TYPE_NOTE, "a note", 0, 0));
        open(marks);
        // As on a first use, no list is left from another screen.
        TabsActivity.setMarks(null);
        reader.getView().findViewById(R.id.action_notes_and_marks).performClick();
        choose(0, 1);

        assertEquals(200, shownOffset());
        assertEquals("Three", reader.tocText.getText().toString());
    }

    @Test
    public void searchResultJumpsThereWithTheMatchHighlighted() throws Exception {
        open(null);
        reader.searchButton.performClick();
        Intent toSearch = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(ReaderActivity.TYPE_SEARCH, toSearch.getIntExtra("type", 0));
        assertEquals(reader.bookPath, toSearch.getStringExtra("book_path"));
        // The result as SearchResultsFragment returns a chosen match: "zebras" in chapter three.
        shadowOf(controller.get()).receiveResult(toSearch, Activity.RESULT_OK,
                new Intent().putExtra("search_result_selected", 227));
        idle();

        assertEquals(200, shownOffset());
        ReaderPageFragment page = (ReaderPageFragment) reader.pagerAdapter.pages.get(reader.pager.getCurrentItem());
        Spanned text = (Spanned) page.textView.getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals("zebras.", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
        assertEquals(page.colors.getAccentColor(), spans[0].getForegroundColor());
    }
}
