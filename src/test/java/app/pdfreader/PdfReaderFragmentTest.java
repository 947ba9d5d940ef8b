/*
 * Opens a three-page PDF book through ReaderBuilder, as a host app would, and drives the
 * ReaderActivity that this starts. Each test writes the book files for id 7 and builds the reader
 * from the intent the host started. It then waits for the document to load off the main thread and
 * checks the page, the position label and what the shared Recorder listener received. threePagePdf
 * builds a minimal valid PDF in memory, and both it and Recorder are reused by PlayerFragmentTest.
 */
package app.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import androidx.fragment.app.Fragment;

import app.reader.ui.ReaderChrome;

import co.ixtara.reader.R;
import co.ixtara.reader.ReaderActivity;
import co.ixtara.reader.TabsActivity;
import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.api.ReaderBuilder;
import co.ixtara.reader.api.ReaderListener;
import co.ixtara.reader.api.ReaderStyle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import player.BookFilePaths;
import testutil.TestBooks;

/** A three-page PDF book opened in ReaderActivity from the host's ReaderBuilder. */
@RunWith(RobolectricTestRunner.class)
public class PdfReaderFragmentTest {
    /**
     * Passed to ReaderBuilder as the listener, so the callbacks of the reader under test land in
     * its lists.
     */
    private final Recorder recorder = new Recorder();
    /**
     * Set by open so tests can click menu items on, and check finishing of, the reader that was
     * built.
     */
    private ReaderActivity activity;

    @Test
    public void opensOnTheGivenPageAndEndsTheSamplePastItsShare() throws Exception {
        // Page 2 of 3 shows 67% after rounding, which is past a share of 0.5, hence one sample
        // end.
        PdfReaderFragment pdf = open(2, 0.5f, null);

        assertEquals(3, pdf.document.pageCount);
        assertEquals(2, pdf.currentPage);
        assertEquals("Position 67%", pdf.seekBarText.getText().toString());
        assertEquals(Arrays.asList(2), recorder.positions);
        assertEquals(1, recorder.samplesEnded);
    }

    @Test
    public void aBookOpenedAtTheDefaultPositionIsOnPageOne() throws Exception {
        // Position 0 leaves the reader on page 1, and one page of three shows 33%.
        PdfReaderFragment pdf = open(0, 1f, null);

        assertEquals(1, pdf.currentPage);
        assertEquals("Position 33%", pdf.seekBarText.getText().toString());
        // Toggling on page 1 adds a bookmark with no text, synced as offset 1 and type 1.
        shadowOf(activity).clickMenuItem(R.id.action_toggle_bookmarks);
        assertEquals(Arrays.asList("[1:1:]"), recorder.synced);
    }

    @Test
    public void bookmarkTogglesOnTheHostsListAndAsksBeforeDeletingOneWithText() throws Exception {
        // The host may hand over any List.
        open(2, 1f, Arrays.asList(new NotesAndMarks(1, 1, 0, "first", 0, 0), new NotesAndMarks(2, 2, 1, "kept", 0, 0)));
        // The reader opens on page 2, where the host's list holds a bookmark with text, so the
        // first toggle asks before deleting instead of syncing.
        ShadowActivity shadow = shadowOf(activity);

        shadow.clickMenuItem(R.id.action_toggle_bookmarks);
        assertEquals(0, recorder.synced.size());
        // The idle call below runs whatever the confirmation left queued on the main looper,
        // before the next toggle.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The second toggle adds a text-less bookmark on page 2, and the third removes it again
        // with no dialog to confirm.
        shadow.clickMenuItem(R.id.action_toggle_bookmarks);
        shadow.clickMenuItem(R.id.action_toggle_bookmarks);

        // Arrays.asList returns a list that cannot grow or shrink, so these additions and removals
        // are made on a list other than the host's; a share of 1 never ends the sample.
        assertEquals(Arrays.asList("[1:0:first]", "[1:0:first, 2:1:]", "[1:0:first]"), recorder.synced);
        assertEquals(0, recorder.samplesEnded);
    }

    @Test
    public void tocOpensForThisBookAndItsResultJumpsToThePage() throws Exception {
        PdfReaderFragment pdf = open(2, 1f, null);

        shadowOf(activity).clickMenuItem(R.id.action_toc);
        // The table of contents opens in TabsActivity for a result; the test builds that activity
        // from the recorded intent.
        Intent toTabs = shadowOf(activity).getNextStartedActivityForResult().intent;
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, toTabs).setup().get();
        TocFragment toc = null;
        for (Fragment fragment : tabs.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TocFragment) toc = (TocFragment) fragment;
        }
        // Item 0 is the book's only contents entry, the third page at offset 3.
        toc.getListView().performItemClick(null, 0, 0);
        // Robolectric does not pass results between activities on its own, so the tabs activity's
        // result is handed back to the reader by hand.
        shadowOf(activity).receiveResult(toTabs, shadowOf(tabs).getResultCode(), shadowOf(tabs).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // Page 3 of 3 shows 100%, and the last reported position is that page.
        assertEquals(3, pdf.currentPage);
        assertEquals("Position 100%", pdf.seekBarText.getText().toString());
        assertEquals(3, (int) recorder.positions.get(recorder.positions.size() - 1));
    }

    @Test
    public void aBookWhosePdfCannotBeReadShowsTheErrorAndCloses() throws Exception {
        // Bytes that are no PDF are stored as the book's data, so loading the document fails.
        open(1, 1f, null, "not a PDF".getBytes(StandardCharsets.US_ASCII));

        assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /**
     * Opens the book with the generated three-page PDF as its data.
     */
    private PdfReaderFragment open(int position, float share, List<NotesAndMarks> marks) throws Exception {
        return open(position, share, marks, threePagePdf());
    }

    private PdfReaderFragment open(int position, float share, List<NotesAndMarks> marks, byte[] pdfData) throws Exception {
        // A plain activity acts as the host app that starts the reader.
        Activity host = Robolectric.setupActivity(Activity.class);
        // Writes book 7 into the host's files folder with one contents entry and the PDF stored
        // encrypted under its data path.
        new TestBooks("pdf", 10)
                .tocEntry(new JSONObject().put("title", "Third page").put("offset", 3))
                .encrypted("Text/DATA.DATA", pdfData)
                .write(host.getFilesDir(), 7);
        // build starts ReaderActivity from the host; the shadow keeps that intent, so the next
        // line can create the activity from it.
        new ReaderBuilder(host, 7).setNotesAndMarks(marks).setPosition(position).setPercentageView(share)
                .setReaderListener(recorder).build();
        activity = Robolectric.buildActivity(ReaderActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // The fragment is found by its type among those the activity added.
        PdfReaderFragment pdf = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PdfReaderFragment) pdf = (PdfReaderFragment) fragment;
        }
        // The document opens on the fragment's task runner; its result is posted to the main thread.
        for (int i = 0; i < 500 && pdf.pagerView == null && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            // Each pass runs the posted result on the main looper. The loop gives up after about
            // five seconds, stops once the pager exists, and also stops when a failed load
            // finishes the activity.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return pdf;
    }

    /** Catalog, page tree with /Count 3, three pages, and the xref table with their offsets. */
    static byte[] threePagePdf() {
        // The three page objects are the same dictionary, each naming object 2 as its parent.
        String page = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] >>";
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R 4 0 R 5 0 R] /Count 3 >>", page, page, page};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        // The xref table lists six objects, 0 to 5; object 0 is the standard free head entry with
        // generation 65535.
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            // Each entry is the byte offset of the object about to be appended, padded to ten
            // digits so every entry is 20 bytes; the string length equals the byte offset because
            // the text is ASCII.
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        // startxref must give the offset of the xref keyword, which starts right after the last
        // object.
        int start = pdf.length();
        // /Size 6 counts objects 0 to 5, and /Root names the catalog, object 1.
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** Keeps the positions, sample ends and each synced list as "from:type:text" entries. */
    static final class Recorder implements ReaderListener {
        /**
         * Each position the reader reports, in order.
         */
        final List<Integer> positions = new ArrayList<>();
        /**
         * One entry per sync call, each the whole list formatted like "[1:0:first, 2:1:]".
         */
        final List<String> synced = new ArrayList<>();
        int samplesEnded;

        @Override public void onPositionChanged(int position) { positions.add(position); }
        @Override public void onSampleEnded() { samplesEnded++; }
        @Override public void onSyncNotesAndMarks(List<NotesAndMarks> list) {
            List<String> entries = new ArrayList<>();
            for (NotesAndMarks n : list) entries.add(n.getFromOffset() + ":" + n.getType() + ":" + n.getDisplayText());
            synced.add(entries.toString());
        }
        @Override public void onStyleChanged(ReaderStyle style) {}
        @Override public void onUpdateLastOpened(long time) {}
        @Override public void onShareBook() {}
        @Override public void onBookDetailsCLicked() {}
        @Override public void onSaveBookClicked(int bookId) {}
        @Override public void onDownloadBook() {}
        @Override public void onReaderClosed(int position) {}
        /**
         * ReaderListener brings in these Parcelable methods; this recorder writes nothing into a
         * parcel.
         */
        @Override public int describeContents() { return 0; }
        @Override public void writeToParcel(Parcel dest, int flags) {}
    }
}
