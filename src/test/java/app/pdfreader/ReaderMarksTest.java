/*
 * Checks highlights, notes and bookmarks on a reader page by touching real laid-out text, with
 * native graphics so character positions map to true coordinates. open() writes a book, starts
 * ReaderActivity with the host's marks and the shared recorder, then polls until the current
 * ReaderPageFragment has text, storing it in page. touch() turns a character index into page
 * coordinates and dispatches one event; markShown() reports the first MarkSpan as its text, book
 * offset and background colour. The recorder's synced list is compared as offset:type:text
 * strings, one entry per sync.
 */
package app.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.text.Layout;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import co.ixtara.reader.R;
import co.ixtara.reader.ReaderActivity;
import co.ixtara.reader.api.NotesAndMarks;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import testutil.TestBooks;

/**
 * Marks on a text book opened in ReaderActivity as ReaderBuilder starts it. Native graphics
 * measure the text, so touches land on the words the page's layout has there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderMarksTest {
    /**
     * 27 characters with the newline: "quick" at 4 to 9, "brown" at 10 to 15, "fox" at 16 to 19,
     * so line two starts at 27 and line three at 54.
     */
    private static final String LINE = "The quick brown fox jumps.\n";
    /**
     * Its synced list is read after each action to see every marks list the reader handed to the
     * host.
     */
    private final PdfReaderFragmentTest.Recorder recorder = new PdfReaderFragmentTest.Recorder();
    private ReaderFragment reader;
    /**
     * The ReaderPageFragment shown, set by open()'s wait loop and used by touch() and markShown().
     */
    private ReaderPageFragment page;

    @Test
    public void theHostsMarksShowOnTheirPageAndABookmarkTogglesOnAndOff() throws Exception {
        ArrayList<NotesAndMarks> marks = new ArrayList<>();
        // A highlight (type 2) on "quick" in line two, offsets 31 to 36, and a note (type 0) on
        // "fox" in line three, offsets 70 to 73.
        marks.add(new NotesAndMarks(LINE.length() + 4, LINE.length() + 9, 2, "quick", 1, 0));
        marks.add(new NotesAndMarks(2 * LINE.length() + 16, 2 * LINE.length() + 19, 0, "a note", 2, 0));
        open(marks);
        // The first MarkSpan covers "quick" and reports book offset 31.
        assertEquals("quick@" + (LINE.length() + 4) + ":80ffb665", markShown());
        // Only the note gets a child in noteHolder; the highlight does not.
        assertEquals(1, page.noteHolder.getChildCount());

        // The first click adds a bookmark, giving noteHolder a second child; the second click
        // removes it again.
        reader.onClick(reader.bookmarkIcon);
        assertEquals(2, page.noteHolder.getChildCount());
        reader.onClick(reader.bookmarkIcon);

        // Each sync carries the whole list: the bookmark (type 1, offset 0) is appended after the
        // two host marks, its text being the page's three lines, trimmed of the last newline and
        // joined by spaces.
        String kept = "[" + (LINE.length() + 4) + ":2:quick, " + (2 * LINE.length() + 16) + ":0:a note";
        String bookmark = ", 0:1:" + (LINE + LINE + LINE).trim().replace('\n', ' ') + "]";
        assertEquals(Arrays.asList(kept + bookmark, kept + "]"), recorder.synced);
        assertEquals(1, page.noteHolder.getChildCount());
    }

    @Test
    public void aLongPressDraggedOverWordsBecomesAHighlightOfThePickedColour() throws Exception {
        open(new ArrayList<>());
        // Index 6 is inside "quick"; 600 ms of looper time lets the long press fire and start a
        // selection.
        touch(MotionEvent.ACTION_DOWN, 6);
        idle(600);
        // The magnifier draws while selecting; the pager does not turn.
        assertTrue(page.isSelecting && !reader.pager.isUserInputEnabled());
        // Moving to index 17, inside "fox", stretches the selection to "quick brown fox", offsets
        // 4 to 19.
        touch(MotionEvent.ACTION_MOVE, 17);
        touch(MotionEvent.ACTION_UP, 17);
        assertEquals(View.VISIBLE, page.contextMenu.getVisibility());
        page.rootView.findViewById(R.id.context_menu_colorOrangeButton).performClick();

        assertEquals("quick brown fox@4:80ffb665", markShown());
        // The same one-highlight list is synced twice in this flow.
        assertEquals(Arrays.asList("[4:2:quick brown fox]", "[4:2:quick brown fox]"), recorder.synced);
        assertEquals(NotesAndMarks.HIGHLIGHT_COLOR_ORANGE_INDEX, ((NotesAndMarks) reader.notesAndMarks.get(0)).getColor());
    }

    @Test
    public void aNoteAddedToASelectionIsDeletedFromItsMenu() throws Exception {
        open(new ArrayList<>());
        // Index 12 is inside "brown", so a long press released without moving selects that word
        // alone, offsets 10 to 15.
        touch(MotionEvent.ACTION_DOWN, 12);
        idle(600);
        touch(MotionEvent.ACTION_UP, 12);
        page.rootView.findViewById(R.id.context_menu_addNoteButton).performClick();
        idle(0);
        // The note dialog's view is an EditText, so setting its text and pressing the positive
        // button stores "a note".
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("a note");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(1, page.noteHolder.getChildCount());

        // A tap on the note opens its menu again.
        touch(MotionEvent.ACTION_DOWN, 12);
        touch(MotionEvent.ACTION_UP, 12);
        // The syncs trace the mark's life: highlighted "brown" at 10, turned into a note, then
        // deleted to an empty list.
        page.rootView.findViewById(R.id.context_menu_deleteMarkButton).performClick();

        assertEquals(Arrays.asList("[10:2:brown]", "[10:0:a note]", "[]"), recorder.synced);
        assertEquals(0, page.noteHolder.getChildCount());
        assertEquals("", markShown());
    }

    @Test
    public void aPageOpenedShowsItsBookmarkAndSkipsAMarkFromThePageBefore() throws Exception {
        int position = ReaderPagesTest.ONE.length() + ReaderPagesTest.TWO.indexOf("line 20");
        ArrayList<NotesAndMarks> marks = new ArrayList<>();
        // A highlight begun on the page before is skipped on this one; the page's bookmark shows at once.
        marks.add(new NotesAndMarks(position - 10, position + 4, 2, "words. line", 1, 0));
        // A zero-length bookmark (type 1) at the page's first offset, which the toolbar icon must
        // show as filled.
        marks.add(new NotesAndMarks(position, position, 1, "line 20", 0, 0));
        open(ReaderPagesTest.twoChapters(), position, marks);

        assertEquals(position, page.offset);
        // The highlight starting 10 characters before the page gives no MarkSpan here.
        assertEquals("", markShown());
        assertEquals(R.drawable.ic_filled_bookmark, shadowOf(reader.bookmarkIcon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aWordColouredAloneStaysWhenATapElsewhereClosesTheMenu() throws Exception {
        open(new ArrayList<>());
        touch(MotionEvent.ACTION_DOWN, 12);
        idle(600);
        touch(MotionEvent.ACTION_UP, 12);
        // Colouring the word alone makes an orange highlight on "brown" at 10 without dragging.
        page.rootView.findViewById(R.id.context_menu_colorOrangeButton).performClick();
        // Index 58 is on line three, away from the mark, so this tap only closes the menu.
        touch(MotionEvent.ACTION_DOWN, 2 * LINE.length() + 4);
        touch(MotionEvent.ACTION_UP, 2 * LINE.length() + 4);

        assertEquals("brown@10:80ffb665", markShown());
        assertEquals("[10:2:brown]", recorder.synced.get(recorder.synced.size() - 1));
    }

    @Test
    public void aLongPressOnAnImageOpensIt() throws Exception {
        // A 100 by 60 PNG stored as Images/a.png and shown in place of the object character.
        Bitmap image = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        // "Before the image.\n" is 18 characters, so the object character sits at 18 and the run
        // from 18 to 19 points it at Images/a.png.
        String text = "Before the image.\n\uFFFC\n" + LINE;
        open(new TestBooks("epub", 10).info("length", text.length())
                .tocEntry(new JSONObject().put("title", "One").put("offset", 0).put("length", text.length()))
                .plain("Text/chapter-001.html", TestBooks.encoded((text + "[[18,19,104,\"Images/a.png\"]]").getBytes(StandardCharsets.UTF_8)))
                .plain("Images/a.png", png.toByteArray()), 0, new ArrayList<>());
        // Held at the image's foot, less than the text's top margin above its line's bottom.
        Layout layout = page.textView.getLayout();
        // Two pixels above the bottom of the image's line, inside the image rather than on the
        // next text line.
        int y = layout.getLineBottom(layout.getLineForOffset(18)) + page.metrics.originY - 2;
        page.rootView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, page.metrics.originX + 10, y, 0));
        idle(600);
        page.rootView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, page.metrics.originX + 10, y, 0));
        idle(0);

        // The long press opens ImagePreviewFragment under image_dialog_tag and leaves no mark
        // behind.
        assertTrue(reader.requireActivity().getSupportFragmentManager().findFragmentByTag("image_dialog_tag") instanceof ImagePreviewFragment);
        assertEquals("", markShown());
    }

    /** The first mark on the page as "text@bookOffset:colour". */
    private String markShown() {
        Spanned text = (Spanned) page.textView.getText();
        MarkSpan[] spans = text.getSpans(0, text.length(), MarkSpan.class);
        // An empty string means no mark on the page.
        if (spans.length == 0) return "";
        int start = text.getSpanStart(spans[0]);
        return text.subSequence(start, text.getSpanEnd(spans[0])) + "@" + spans[0].marks.getFromOffset() + ":"
                + Integer.toHexString(spans[0].getBackgroundColor());
    }

    /** A touch on the page at the character with the given index. */
    private void touch(int action, int index) {
        Layout layout = page.textView.getLayout();
        // One pixel in from the character's left edge and its line's top, shifted by the text's
        // origin inside rootView, so the point falls on that character.
        float x = layout.getPrimaryHorizontal(index) + page.metrics.originX + 1;
        float y = layout.getLineTop(layout.getLineForOffset(index)) + page.metrics.originY + 1;
        page.rootView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        idle(0);
    }

    private static void idle(long millis) {
        // Only advances looper time; unlike the other test classes' helpers it never sleeps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void open(ArrayList<NotesAndMarks> marks) throws Exception {
        // One chapter of three lines, 81 characters, opened at offset 0.
        open(new TestBooks("epub", 10).info("length", 3 * LINE.length()).chapter("One", 0, LINE + LINE + LINE), 0, marks);
    }

    private void open(TestBooks book, int position, ArrayList<NotesAndMarks> marks) throws Exception {
        Activity host = Robolectric.setupActivity(Activity.class);
        book.write(host.getFilesDir(), 7);
        Intent intent = new Intent(host, ReaderActivity.class).putExtra("bookId", 7).putExtra("notesAndMarks", marks)
                .putExtra("position", position).putExtra("readerListener", recorder);
        ReaderActivity activity = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ReaderFragment) reader = (ReaderFragment) fragment;
        }
        // The book is paginated on a loader's thread.
        for (int i = 0; i < 500 && (page == null || page.textView == null || page.textView.length() == 0); i++) {
            Thread.sleep(10);
            idle(10);
            // pagerAdapter stays null until pagination ends, so page is reread each round; the
            // loop gives up after 500 rounds, about 5 s of real time.
            page = reader.pagerAdapter == null ? null : (ReaderPageFragment) reader.pagerAdapter.fragments.get(reader.pager.getCurrentItem());
        }
    }
}
