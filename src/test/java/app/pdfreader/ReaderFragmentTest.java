/*
 * Drives a three-chapter book through ReaderActivity under Robolectric and checks where the reader
 * lands after jumps from the contents, the notes list and a search result, and what reading
 * session it hands over on close. open() clears the BookDatabase and ReadingStatsTracker
 * singletons, writes the book, starts the activity with a Host stats listener, finds its
 * ReaderFragment and idles until loading settles. choose() replays the TabsActivity the reader
 * launched, clicks a list entry and feeds the result back to the reader. Host's callback fills
 * sessions, which the session tests read once the activity is destroyed.
 */
package app.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.session.BookDatabase;

import co.ixtara.reader.R;
import co.ixtara.reader.ReaderActivity;
import co.ixtara.reader.TabsActivity;
import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.api.ReadingSession;
import co.ixtara.reader.api.StatsSessionListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import player.ReadingStatsTracker;
import testutil.TestBooks;

/** A three-chapter text book opened in ReaderActivity as ReaderBuilder starts it. */
@RunWith(RobolectricTestRunner.class)
public class ReaderFragmentTest {
    /**
     * Filled only by Host.onReadingSessionEnd; each test starts with it empty because JUnit makes
     * a fresh instance per test.
     */
    private final List<ReadingSession> sessions = new ArrayList<>();
    /**
     * Kept so choose() can read the activity's started intents and readTwoPagesAndClose() can
     * drive its lifecycle to destroy.
     */
    private ActivityController<ReaderActivity> controller;
    private ReaderFragment reader;

    private ReaderFragment open(ArrayList<NotesAndMarks> marks) throws Exception {
        // At 50 words a minute the six-word first page takes 7 s: any stay up to 56 s is reading.
        return open(marks, 50);
    }

    /**
     * Chapters start at offsets 0, 100 and 200 of a 300-long book, and pages.json ends the three
     * pages at 99, 199 and 299, so each chapter fills exactly one page and shownOffset() reads 0,
     * 100 or 200.
     */
    private ReaderFragment open(ArrayList<NotesAndMarks> marks, int wordsPerMinute) throws Exception {
        // Each test has its own files; the shared database and tracker are opened anew on them.
        BookDatabase.instance = null;
        ReadingStatsTracker.instance = null;
        // The plain host activity only supplies a files directory to write the book into and a
        // context for the intent.
        Activity host = Robolectric.setupActivity(Activity.class);
        new TestBooks("epub", 5).info("length", 300).info("wordsPerMinute", wordsPerMinute).info("wordPerPage", 5)
                .chapter("One", 0, "The first chapter opens the book.")
                .chapter("Two", 100, "The second chapter goes on.")
                .chapter("Three", 200, "The third chapter tells of zebras.")
                .index("pages.json", new JSONArray("[99, 199, 299]"))
                .write(host.getFilesDir(), 7);
        // bookId 7 must match the id the book was written under; statsListener is what routes
        // finished sessions into sessions.
        Intent intent = new Intent(host, ReaderActivity.class).putExtra("bookId", 7)
                .putExtra("notesAndMarks", marks).putExtra("position", 0).putExtra("statsListener", new Host());
        controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        // If several ReaderFragment instances were present, the last one found wins; if none,
        // reader keeps its previous value.
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ReaderFragment) reader = (ReaderFragment) fragment;
        }
        idle();
        return reader;
    }

    /** Lets the loaders' background threads finish and the posted work run. */
    private static void idle() throws InterruptedException {
        // Each round advances the main looper 20 ms and sleeps 5 ms of real time so loader threads
        // can post back; 100 rounds give 2 s of looper time and about 0.5 s of real time.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    /** Starts TabsActivity with the intent the reader launched, taps the entry and returns its result. */
    private void choose(int tab, int position) throws Exception {
        // Consumes the reader's last started-for-result intent, so the click that launches
        // TabsActivity must come right before.
        Intent toTabs = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, toTabs).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            // Tab 0 picks the notes list, any other tab the standard list id; every fragment
            // holding that list gets the click.
            View list = f.getView().findViewById(tab == 0 ? R.id.notes_list : android.R.id.list);
            if (list != null) {
                ((ListView) list).performItemClick(null, position, position);
            }
        }
        // The reader receives whatever result code and intent the tab's click set, as if
        // TabsActivity had finished.
        shadowOf(controller.get()).receiveResult(toTabs, shadowOf(tabs).getResultCode(), shadowOf(tabs).getResultIntent());
        idle();
    }

    /**
     * Book offset where the current pager item starts; here 0, 100 or 200 for chapters one to
     * three.
     */
    private int shownOffset() {
        return reader.pagerAdapter.pageStartOffset(reader.pager.getCurrentItem());
    }

    @Test
    public void tocEntryJumpsToItsChapterWithAnUndoStep() throws Exception {
        ArrayList<NotesAndMarks> marks = new ArrayList<>();
        // A highlight on "first" page one, so the undo step back to page one can be checked to
        // keep it.
        marks.add(new NotesAndMarks(4, 9, NotesAndMarks.TYPE_HIGHLIGHT, "first", 1, 0));
        open(marks);
        reader.tocText.performClick();
        // Position 2 of the contents list is the third entry, chapter Three at offset 200.
        choose(1, 2);

        assertEquals(200, shownOffset());
        assertEquals("Three", reader.tocText.getText().toString());
        // The undo label names the page the jump left, page 1.
        assertEquals(reader.getString(R.string.page) + " 1", reader.undoText.getText().toString());
        reader.undoText.performClick();
        idle();
        assertEquals(0, shownOffset());
        // The page left keeps its marks.
        Spanned text = (Spanned) reader.pagerAdapter.pageFragment(reader.pager.getCurrentItem()).textView.getText();
        assertEquals(1, text.getSpans(0, text.length(), MarkSpan.class).length);
    }

    @Test
    public void noteEntryJumpsToItsPage() throws Exception {
        ArrayList<NotesAndMarks> marks = new ArrayList<>();
        // A note at 210 to 216, inside chapter three, so picking it must land on the page that
        // starts at 200.
        marks.add(new NotesAndMarks(210, 216, NotesAndMarks.TYPE_NOTE, "a note", 0, 0));
        open(marks);
        // As on a first use, no list is left from another screen.
        TabsActivity.setTabList(null);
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
        // Chapter three's text starts at 200 and "The third chapter tells of " is 27 characters,
        // so 227 is where "zebras." begins.
        idle();

        assertEquals(200, shownOffset());
        ReaderPageFragment page = (ReaderPageFragment) reader.pagerAdapter.fragments.get(reader.pager.getCurrentItem());
        Spanned text = (Spanned) page.textView.getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        // The accent-coloured foreground span covers the matched word with its full stop,
        // "zebras.".
        assertEquals("zebras.", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
        assertEquals(page.colors.getAccentColor(), spans[0].getForegroundColor());
    }

    /** Reads the first page, turns to the second and closes the reader. */
    private void readTwoPagesAndClose() throws Exception {
        // The page turn followed by idle gives the first page its reading time; destroying the
        // activity is what ends the session.
        reader.pager.setCurrentItem(reader.pager.getCurrentItem() + 1);
        idle();
        controller.pause().stop().destroy();
        idle();
    }

    @Test
    public void twoPagesReadMakeOneSessionHandedToTheHostOnClose() throws Exception {
        open(null);
        readTwoPagesAndClose();

        assertEquals(1, sessions.size());
        ReadingSession session = sessions.get(0);
        // Lengths are the chapter texts read: "The first chapter opens the book." is 33 characters
        // and "The second chapter goes on." 27, at offsets 0 and 100.
        assertEquals("[0,100]", session.getCoveredOffset().toString());
        assertEquals("[33,27]", session.getCoveredLength().toString());
        assertEquals(2, session.getPagesRead());
        assertEquals(7, session.getBookId());
        // Once the session has gone to the host, the database holds no stored session.
        assertNull(BookDatabase.getInstance(RuntimeEnvironment.getApplication()).loadSession());
    }

    @Test
    public void aPageLeftTooFastAddsNothing() throws Exception {
        // At one word a minute, six words take six minutes: leaving before 45 s is skimming.
        open(null, 1);
        readTwoPagesAndClose();

        assertEquals(1, sessions.size());
        // At one word a minute neither page counts as read, so the session still reaches the host
        // but covers nothing.
        assertEquals("[]", sessions.get(0).getCoveredOffset().toString());
        assertEquals(0, sessions.get(0).getPagesRead());
    }

    /** The host's listener, keeping each session handed to it. */
    final class Host implements StatsSessionListener {
        /**
         * Keeps each session in the test's list; the Parcelable methods below do nothing.
         */
        @Override public void onReadingSessionEnd(ReadingSession session) { sessions.add(session); }
        @Override public int describeContents() { return 0; }
        @Override public void writeToParcel(Parcel dest, int flags) {}
    }
}
