/*
 * Robolectric test that builds a three-chapter epub with TestBooks and runs a PageLoader through
 * an activity's LoaderManager, starting from a position in chapter 2. Like the reader, it restarts
 * the loader from onLoadFinished while a chapter is still unpaginated. The test checks the order
 * in which the chapters arrive, and that the page at the position begins just before it. It also
 * checks that chapter 1's stored style run becomes a bold span, and that every chapter's pages
 * join back into its text.
 */
package loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.StyleSpan;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.pagination.PageLayoutConfig;
import app.pagination.PageParams;
import app.reader.index.BookData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testutil.TestBooks;

@RunWith(RobolectricTestRunner.class)
public class PageLoaderTest {

    @Test
    public void paginatesTheChapterAtThePositionFirstThenTheRest() throws Exception {
        // setup() brings the activity to resumed, so the LoaderManager starts the loader as soon
        // as it is created.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        String[] chapters = new String[3];
        TestBooks book = new TestBooks("epub", 10);
        int offset = 0;
        for (int c = 0; c < chapters.length; c++) {
            StringBuilder text = new StringBuilder();
            // 40 lines per chapter make each chapter long enough to span several pages.
            for (int i = 0; i < 40; i++) {
                text.append("Chapter ").append(c + 1).append(" line ").append(i).append(" with a few more words.\n");
            }
            chapters[c] = text.toString();
            if (c == 0) {
                // The first chapter's file holds its style runs after its text: bold "Chapter".
                book.tocEntry(new JSONObject().put("title", "Chapter 1").put("offset", 0).put("length", chapters[c].length()))
                        .plain("Text/chapter-001.html", TestBooks.encoded((chapters[c] + "[[0,7,0]]").getBytes(StandardCharsets.UTF_8)));
            } else {
                // chapter() names files by toc length, so after the tocEntry above, these chapters
                // become chapter-002 and chapter-003.
                book.chapter("Chapter " + (c + 1), offset, chapters[c]);
            }
            // The running total gives the next chapter's book offset and, at the end, the book
            // length.
            offset += chapters[c].length();
        }
        String path = book.info("length", offset).write(activity.getFilesDir(), 7).getPath();
        // A position in the middle of chapter 2, on the "line" of its line 20.
        int position = chapters[0].length() + chapters[1].indexOf("line 20");

        TextPaint paint = new TextPaint();
        paint.setTextSize(30);
        // Text size 30 on a 500 by 400 page gives several pages per chapter.
        PageParams params = new PageParams(paint, 500, 400, 1f);
        PageLayoutConfig config = new PageLayoutConfig(activity, 500, 600, path);
        List<BookData> deliveries = new ArrayList<>();
        List<Integer> missing = new ArrayList<>();
        LoaderManager.getInstance(activity).initLoader(200, null, new LoaderManager.LoaderCallbacks<BookData>() {
            @Override
            public Loader<BookData> onCreateLoader(int id, Bundle args) {
                return new PageLoader(activity, null, path, position, params, config, null);
            }

            @Override
            public void onLoadFinished(Loader<BookData> loader, BookData data) {
                deliveries.add(data);
                // Records each delivery's first unloaded chapter, -1 once none is left, or null
                // for a null delivery.
                missing.add(data == null ? null : data.index.findFirstUnloadedChapter());
                // As the reader does: start again while a chapter is missing.
                if (data != null && data.index.findFirstUnloadedChapter() != -1) {
                    // Starting again makes the loader deliver once more with another chapter
                    // paginated.
                    loader.startLoading();
                }
            }

            @Override
            public void onLoaderReset(Loader<BookData> loader) {
            }
        });
        // At most 500 passes of 10 ms looper time, stopping at the third delivery.
        for (int i = 0; i < 500 && (deliveries.size() < 3); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }

        // Chapter 2 first, then the missing chapters 1 and 3 (numbers are 1-based).
        assertEquals(Arrays.asList(1, 3, -1), missing);
        BookData data = deliveries.get(2);
        // Index 1 is chapter 2, the chapter that holds the position.
        assertEquals(1, data.index.initialChapter);
        // The page holding the position starts at the space before its word, and every chapter's
        // pages, read in pager order, give back its text.
        int pageAtPosition = data.index.findPageIndex(1, position - chapters[0].length());
        // position - 1 is the space before "line".
        assertEquals(position - 1, data.index.getPageOffset(pageAtPosition));
        // Page index of chapter 1's first page. page keeps counting across chapters below, so the
        // pages are read in pager order.
        int page = data.index.chapterOffsets[0];
        Spanned firstPage = (Spanned) data.index.getPageText(page);
        StyleSpan bold = firstPage.getSpans(0, firstPage.length(), StyleSpan.class)[0];
        // The run [0,7,0] covers "Chapter", which is 7 characters.
        assertEquals(7, firstPage.getSpanEnd(bold));
        for (String chapter : chapters) {
            StringBuilder read = new StringBuilder();
            int pages = 0;
            while (read.length() < chapter.length()) {
                read.append(data.index.getPageText(page++));
                pages++;
            }
            assertEquals(chapter, read.toString());
            // Each chapter spans more than one page, so the join test covers page breaks.
            assertTrue(pages > 1);
        }
        // Deleting the file also asserts that it existed at this path.
        assertTrue(new File(path).delete());
    }
}
