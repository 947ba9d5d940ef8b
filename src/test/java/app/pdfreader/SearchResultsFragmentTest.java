/*
 * Drives the in-book search screen end to end. A small three-chapter book with page ends and two
 * word-index files is written to app storage, ReaderActivity is opened with a search intent, and
 * the SearchResultsFragment it hosts is picked out of its fragments. Each test submits a query
 * through the fragment's search view and waits for its snippet task to finish. It then checks the
 * listed matches, their labels, their highlighted snippets and the offset handed back when a row
 * is chosen. Index offsets are whole-book offsets: the chapter start plus the position in the
 * chapter text.
 */
package app.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.fragment.app.Fragment;

import co.ixtara.reader.R;
import co.ixtara.reader.ReaderActivity;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testutil.TestBooks;

@RunWith(RobolectricTestRunner.class)
public class SearchResultsFragmentTest {
    /**
     * Chapter two's text, which starts at offset 100 in the book, so 'zebras' at index 22 and
     * 'apples' at index 33 give the index offsets 122 and 133.
     */
    static final String TWO = "Another chapter about zebras and apples too.";
    /**
     * Chapter three's text, starting at offset 200; its last word 'mangoes' sits at index 95,
     * which is the 295 listed in the second index file.
     */
    static final String THREE = "The last chapter walks through the orchard in the rain, past the old stone wall, and ends with mangoes";
    private ReaderActivity activity;
    private SearchResultsFragment search;

    @Before
    public void openSearch() throws Exception {
        // Chapters start at offsets 0, 100 and 200, and the expected labels read pages.json as
        // page ends, so offset 4 falls on page 1 and offset 133 on page 2.
        String book = new TestBooks("epub", 5)
                .chapter("One", 0, "The reader opens the book.")
                // Chapter two's file holds its text, then the style runs of that text.
                .tocEntry(new JSONObject().put("title", "Two").put("offset", 100).put("length", TWO.length()))
                .plain("Text/chapter-002.html", TestBooks.encoded((TWO + "[[0,7,0]]").getBytes(StandardCharsets.UTF_8)))
                .chapter("Three", 200, THREE)
                .index("pages.json", new JSONArray("[99, 199, 299]"))
                .index("en_index1.json", new JSONObject("{\"reader\": [4], \"zebras\": [122]}"))
                .index("en_index2.json", new JSONObject("{\"apples\": [133], \"mangoes\": [295]}"))
                .write(RuntimeEnvironment.getApplication().getFilesDir(), 3).getPath();
        // As ReaderFragment.searchInBook starts it.
        Intent intent = new Intent().putExtra("type", 1).putExtra("password", (String) null)
                .putExtra("book_path", book).putExtra("query", "reader");
        activity = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        // If several SearchResultsFragment instances are present, the last one found is kept.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SearchResultsFragment) {
                search = (SearchResultsFragment) fragment;
            }
        }
        // The first query, 'reader', runs once the fragment is created, so setup waits for its
        // matches before any test starts.
        awaitSearch(null);
    }

    /** Waits until a snippet task other than previous has published all its matches. */
    private void awaitSearch(AsyncTask previous) throws InterruptedException {
        // Polls for at most 500 rounds of 10 ms and runs the main looper each round so results
        // posted to it are delivered; after the limit it returns without failing and the
        // assertions report whatever was published.
        for (int i = 0; i < 500 && (search.searchTask == previous
                || search.searchTask.getStatus() != AsyncTask.Status.FINISHED); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private SearchMatch shown(int position) {
        return (SearchMatch) search.getListAdapter().getItem(position);
    }

    @Test
    public void listsTheIndexMatchesAndReturnsTheChosenOne() throws Exception {
        // Only chapter one's word 'reader' at offset 4 matches the first query.
        assertEquals(1, search.results.size());
        assertEquals("The reader opens the book.", shown(0).snippet.toString());
        assertEquals("فصل:1 - صفحة:1", shown(0).label);

        // A new query searches its own words only.
        search.searchView.setQuery("apples", true);
        awaitSearch(search.searchTask);
        assertEquals(1, search.results.size());
        SearchMatch match = shown(0);
        assertEquals(133, match.start);
        assertEquals("فصل:2 - صفحة:2", match.label);
        // The snippet is the chapter text alone: the style runs stored after it in the chapter
        // file are not part of it.
        assertEquals(TWO, match.snippet.toString());
        // The query word is the span that carries a foreground colour inside the snippet.
        ForegroundColorSpan[] red = match.snippet.getSpans(0, match.snippet.length(), ForegroundColorSpan.class);
        assertEquals("apples", match.snippet.subSequence(match.snippet.getSpanStart(red[0]),
                match.snippet.getSpanEnd(red[0])).toString());

        // Clicking row 0 returns its whole-book offset as the activity result and closes the
        // screen; -1 is Activity.RESULT_OK.
        search.getListView().performItemClick(null, 0, 0);
        assertEquals(-1, shadowOf(activity).getResultCode());
        assertEquals(133, shadowOf(activity).getResultIntent().getIntExtra("search_result_selected", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aChaptersLastWordStaysInItsSnippetAndAQueryWithoutMatchesEmptiesTheList() throws Exception {
        search.searchView.setQuery("mangoes", true);
        awaitSearch(search.searchTask);
        // The snippet starts at the word 'through', index 23, and runs to the chapter's end, so
        // 'mangoes' at the very end is not cut off.
        assertEquals("through the orchard in the rain, past the old stone wall, and ends with mangoes", shown(0).snippet.toString());

        search.searchView.setQuery("unicorns", true);
        awaitSearch(search.searchTask);
        // With no match the list is emptied and its empty view is shown.
        assertEquals(View.VISIBLE, search.emptyView.getVisibility());
        assertEquals(0, search.getListAdapter().getCount());
    }

    @Test
    public void refusesAShortQuery() {
        // Two letters is below the accepted length: a toast explains it, the query field is
        // cleared and the previous results stay listed.
        search.searchView.setQuery("ab", true);
        assertEquals(activity.getString(R.string.short_query), ShadowToast.getTextOfLatestToast());
        assertEquals("", search.searchView.getQuery().toString());
        assertEquals(1, search.results.size());
    }
}
