/*
 * Drives a two-chapter text book through ReaderActivity page by page: opening at a position,
 * turning, slider jumps with undo, links, samples, search and note jumps, the settings panel and
 * screen, page-turn animations and host styles. open() writes the book, starts the activity with
 * ReaderBuilder's extras and the Recorder, then idles until every chapter is paginated.
 * twoChapters() builds 60-line chapters of 2450 characters each with a printed page break every
 * 200 characters; most position checks are derived from those numbers. Recorder keeps the host
 * callbacks each test asserts on. ONE, TWO, text() and twoChapters() are also used by
 * ReaderMarksTest.
 */
package app.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.pulse.PulseSpan;
import androidx.viewpager2.widget.ViewPager2;

import co.ixtara.reader.R;
import co.ixtara.reader.ReaderActivity;
import co.ixtara.reader.SettingsActivity;
import co.ixtara.reader.api.Font;
import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.api.ReaderColors;
import co.ixtara.reader.api.ReaderListener;
import co.ixtara.reader.api.ReaderStyle;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import player.ReaderSettings;
import testutil.TestBooks;

/** A text book opened in ReaderActivity as ReaderBuilder starts it, read page by page. */
@RunWith(RobolectricTestRunner.class)
public class ReaderPagesTest {
    /**
     * Each line is "Chapter n line i with a few more words.\n": 40 characters for i below 10 and
     * 41 after, so ONE and TWO are 2450 long and the book 4900. SAMPLE_END is the end marker
     * appended in the sample test.
     */
    static final String ONE = text(1), TWO = text(2), SAMPLE_END = "\u0646\u0647\u0627\u064a\u0629 \u0639\u064a\u0646\u0629 \u0627\u0644\u0643\u062a\u0627\u0628";
    /**
     * Recorder is passed as the readerListener extra, so every host callback in a test lands here.
     */
    final Recorder recorder = new Recorder();
    ActivityController<ReaderActivity> controller;
    ReaderFragment reader;

    @Test
    public void opensAtThePositionInChapterTwoAndTurnsPagesUntilClosed() throws Exception {
        int position = ONE.length() + TWO.indexOf("line 20");
        open(twoChapters(), position);

        ReaderPageFragment page = shownPage();
        assertTrue(page.mainText.toString().startsWith("line 20 with"));
        // Page breaks every 200 characters: the position lies on printed page 17 of 25.
        assertEquals("Page 17", page.timeView.getText().toString());
        // 3270 of 4900 is 66.7%, shown as 66%; page 17 of 25 leaves 8 pages to the chapter's end
        // at page 25.
        assertEquals("66%", page.progressView.getText().toString());
        assertEquals("Page 17 of 25", reader.pageNumberLabel.getText().toString());
        assertEquals("Two", reader.tocText.getText().toString());
        assertEquals("Remaining 8 pages until the end of the chapter", reader.remainingLabel.getText().toString());
        // The asserted slider values pair 33 with 66% here and 80 with 20% in the slider test.
        assertEquals(33, reader.pageSlider.getProgress());
        assertTrue(recorder.lastOpened > 0);
        // The footer is as tall as its rows, its colour behind them only; its words read upright.
        assertEquals(((View) reader.pageSlider.getParent()).getHeight(), reader.footerColor.getHeight());
        assertEquals(reader.progressFooter.getHeight(), reader.footerColor.getHeight());
        for (View word : Arrays.asList(reader.tocText, reader.searchButton, reader.getView().findViewById(R.id.ab_settings))) {
            float rotation = 0;
            // Sums rotations from each toolbar item up to the fragment's root; the total must be a
            // whole turn.
            for (View v = word; v != reader.getView(); v = (View) v.getParent()) rotation += v.getRotation();
            assertEquals(0, rotation % 360, 0);
        }

        reader.pager.setCurrentItem(reader.pager.getCurrentItem() + 1);
        idle();
        assertEquals("Page 18", shownPage().timeView.getText().toString());
        assertEquals("Page 18 of 25", reader.pageNumberLabel.getText().toString());
        assertEquals(28, reader.pageSlider.getProgress());
        // The first page starts at the space before the position's word.
        assertEquals(Arrays.asList(position - 1, reader.currentPosition), recorder.positions);

        // The last page is the last: turning on from it stays there.
        int last = reader.pagerAdapter.pageIndexForOffset(ONE.length() + TWO.length() - 1);
        reader.pager.setCurrentItem(last);
        idle();
        assertTrue(shownPage().mainText.toString().endsWith("Chapter 2 line 59 with a few more words.\n"));
        // Setting the item past the last must leave the pager on it.
        reader.pager.setCurrentItem(last + 1);
        idle();
        assertEquals(last, reader.pager.getCurrentItem());

        reader.getActivity().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(reader.getActivity().isFinishing());
        controller.pause().stop().destroy();
        // Destroying the activity reports the final position to the host through onReaderClosed.
        assertEquals(reader.currentPosition, recorder.closed);
    }

    @Test
    public void aSliderJumpSnapsToItsStopPointAndIsUndone() throws Exception {
        open(twoChapters(), ONE.length() + TWO.indexOf("line 20"));
        int item = reader.pager.getCurrentItem();

        // Dragging to 80 jumps to about 20% of the book and leaves a stop point at 33, the
        // slider's value before the jump.
        drag(80);
        assertEquals(20, Math.round(reader.currentPosition * 100f / reader.fileInfo.length));
        assertEquals(Arrays.asList(33), reader.pageSlider.stopPoints);
        assertEquals("Page 17", reader.undoText.getText().toString());

        // Released near the stop point, the slider snaps to it: back on the page the jump left.
        drag(36);
        // 36 lies near the stop point 33, so the release snaps there and returns to the original
        // item; the stop point becomes 80, the place just left.
        assertEquals(item, reader.pager.getCurrentItem());
        assertEquals(Arrays.asList(80), reader.pageSlider.stopPoints);

        // Undo steps back through the jumps in reverse: first to 20%, then to the original item,
        // after which no stop points remain and the undo label hides.
        reader.undoText.performClick();
        idle();
        assertEquals(20, Math.round(reader.currentPosition * 100f / reader.fileInfo.length));
        reader.undoText.performClick();
        idle();
        assertEquals(item, reader.pager.getCurrentItem());
        assertEquals(0, reader.pageSlider.stopPoints.size());
        assertEquals(View.GONE, reader.undoText.getVisibility());
    }

    @Test
    public void linksGoToTheirAnchorOrOutside() throws Exception {
        // Links wider than a tap's slop, far enough apart that it reaches only one.
        String one = "See the note on this page right here, or read more about it on the web site of the book.\n" + ONE;
        // Two runs marked 101: one points at anchor #n1, the other at an outside address; taps
        // land at 20 and 75, inside one run each.
        String runs = "[[4,36,101,\"#n1\"],[63,87,101,\"https://example.com/\"]]";
        // locations.json maps chapter-001.html#n1 to this offset, 1000 characters into chapter
        // two.
        int target = one.length() + 1000;
        open(new TestBooks("epub", 10).info("length", one.length() + TWO.length())
                .tocEntry(new JSONObject().put("title", "One").put("offset", 0).put("length", one.length()))
                .plain("Text/chapter-001.html", TestBooks.encoded((one + runs).getBytes(StandardCharsets.UTF_8)))
                .chapter("Two", one.length(), TWO)
                .index("locations.json", new JSONObject().put("chapter-001.html#n1", target)), 0);

        tap(shownPage(), 20);
        idle();
        assertEquals(reader.pagerAdapter.pageIndexForOffset(target), reader.pager.getCurrentItem());
        reader.undoText.performClick();
        idle();
        tap(shownPage(), 75);
        // The outside link starts an activity whose data is the link's address.
        assertEquals("https://example.com/", shadowOf(reader.getActivity()).getNextStartedActivity().getDataString());
    }

    @Test
    public void aLinkInABookWithoutAnchorsLeavesThePage() throws Exception {
        String one = "See the note on this page right here.\n" + ONE;
        open(new TestBooks("epub", 10).info("length", one.length())
                .tocEntry(new JSONObject().put("title", "One").put("offset", 0).put("length", one.length()))
                .plain("Text/chapter-001.html", TestBooks.encoded((one + "[[4,36,101,\"#n1\"]]").getBytes(StandardCharsets.UTF_8))), 0);
        // With no locations.json the anchor cannot be resolved, and the tap leaves the pager on
        // the same item.
        int item = reader.pager.getCurrentItem();
        tap(shownPage(), 20);
        idle();
        assertEquals(item, reader.pager.getCurrentItem());
    }

    @Test
    public void aSampleStopsAtItsEndMarker() throws Exception {
        String one = ONE + SAMPLE_END + "\n";
        // Opened 30 characters before chapter one's end, which includes the end marker; language
        // ar gives the pager a right-to-left layout.
        open(new TestBooks("epub", 10).info("length", one.length() + TWO.length()).info("language", "ar")
                .info("isSample", true).chapter("One", 0, one).chapter("Two", one.length(), TWO), one.length() - 30);
        int item = reader.pager.getCurrentItem();
        int position = reader.currentPosition;
        assertEquals(View.LAYOUT_DIRECTION_RTL, reader.pager.getLayoutDirection());

        reader.pager.setCurrentItem(item + 1);
        idle();
        // Turning past the marker keeps the item and the position and tells the host once through
        // onSampleEnded.
        assertEquals(item, reader.pager.getCurrentItem());
        assertEquals(1, recorder.samplesEnded);
        assertEquals(position, reader.currentPosition);
        assertEquals("One", reader.tocText.getText().toString());
    }

    @Test
    public void thePageBeforeTheOpenedOneShowsOnceItsChapterIsPaged() throws Exception {
        // Opened at 2450, the first character of chapter two, so the item before must come from
        // chapter one's pagination.
        open(twoChapters(), ONE.length());
        reader.pager.setCurrentItem(reader.pager.getCurrentItem() - 1);
        idle();
        assertTrue(shownPage().mainText.toString().endsWith("Chapter 1 line 59 with a few more words.\n"));
        assertEquals("Page 12", shownPage().timeView.getText().toString());
        assertEquals("Page 12 of 25", reader.pageNumberLabel.getText().toString());
    }

    @Test
    public void aSearchResultOnTheShownOrNextPageIsHighlightedThere() throws Exception {
        int position = ONE.length() + TWO.indexOf("line 20");
        ArrayList<NotesAndMarks> marks = new ArrayList<>();
        marks.add(new NotesAndMarks(position, position + 7, NotesAndMarks.TYPE_HIGHLIGHT, "line 20", 1, 0));
        open(twoChapters(), new Intent().putExtra("position", position).putExtra("notesAndMarks", marks));
        int item = reader.pager.getCurrentItem();
        // On the page shown, past its printed page's end: highlighted in place, no undo step; the
        // page keeps its mark.
        chooseSearchResult(ONE.length() + TWO.indexOf("25 with"));
        // "25 with" starts at 2450 + 1015 + 15 = 3480, past printed page 17's end at 3400 but
        // still on the pager page opened at 3270.
        assertEquals(item, reader.pager.getCurrentItem());
        assertEquals("25", searchHighlight());
        Spanned shown = (Spanned) shownPage().textView.getText();
        assertEquals(1, shown.getSpans(0, shown.length(), MarkSpan.class).length);
        // A result highlighted on the page already shown adds no stop point.
        assertEquals(0, reader.pageSlider.stopPoints.size());
        // On the next page, already built: shown highlighted, with an undo step.
        chooseSearchResult(ONE.length() + TWO.indexOf("27 with"));
        // "27 with" is at 2450 + 1097 + 15 = 3562, beyond the shown page, so the reader moves to
        // the next item and offers an undo back to page 17.
        assertEquals(item + 1, reader.pager.getCurrentItem());
        assertEquals("27", searchHighlight());
        assertEquals("Page 17", reader.undoText.getText().toString());
    }

    @Test
    public void aNoteOnItsPagesLastShortWordPulsesThere() throws Exception {
        StringBuilder text = new StringBuilder();
        // Lines "Line i goes on.\n" for i from 10 to 69 are 17 characters each, all ending in the
        // short word "on.".
        for (int i = 10; i < 70; i++) text.append("Line ").append(i).append(" goes on.\n");
        open(new TestBooks("epub", 10).info("length", text.length()).chapter("One", 0, text.toString()), 0);
        // The last "on." before the start of the item four ahead, so the note sits on the final
        // word of the item three ahead.
        int note = text.lastIndexOf("on.", reader.pagerAdapter.pageStartOffset(reader.pager.getCurrentItem() + 4));
        // The notes screen answers with the note's offset.
        reader.getView().findViewById(R.id.action_notes_and_marks).performClick();
        Intent toNotes = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // gotoPosition is sent as a long, as the notes screen returns it.
        shadowOf(controller.get()).receiveResult(toNotes, Activity.RESULT_OK, new Intent().putExtra("gotoPosition", (long) note));
        idle();
        Spanned shown = (Spanned) shownPage().textView.getText();
        PulseSpan[] pulse = shown.getSpans(0, shown.length(), PulseSpan.class);
        // The PulseSpan covers only the noted word "on.", on the page the jump lands on.
        assertEquals("on.", shown.subSequence(shown.getSpanStart(pulse[0]), shown.getSpanEnd(pulse[0])).toString());
    }

    void chooseSearchResult(int offset) throws InterruptedException {
        reader.searchButton.performClick();
        // Takes the intent the search button launched and answers it with a chosen match at the
        // given offset.
        Intent toSearch = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        shadowOf(controller.get()).receiveResult(toSearch, Activity.RESULT_OK, new Intent().putExtra("search_result_selected", offset));
        idle();
    }

    String searchHighlight() {
        Spanned text = (Spanned) shownPage().textView.getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        // "none" when the shown page has no foreground span, so a missing highlight fails the
        // comparison readably.
        return spans.length == 0 ? "none" : text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString();
    }

    // The settings panel (the toolbar's font icon) and the settings screen.

    @Test
    public void aFontSizeSpacingOrFaceChangeRepaginatesOnTheTextRead() throws Exception {
        open(twoChapters(), ONE.length() + TWO.indexOf("line 20"));
        int length = shownPage().mainText.length();
        // Clicking the toolbar's font item opens the settings panel.
        shadowOf(reader.getActivity()).clickMenuItem(R.id.ab_font_settings);
        assertEquals(View.VISIBLE, reader.settingsDialog.getVisibility());

        reader.incrementButton.performClick();
        idle();
        assertTrue(shownPage().mainText.toString().startsWith("line 20 with"));
        assertEquals(16, shownPage().textSize);
        reader.largeSpaceIcon.performClick();
        idle();
        assertTrue(shownPage().mainText.toString().startsWith("line 20 with"));
        // Wider spacing at the same size fits fewer characters on the page.
        assertTrue(shownPage().mainText.length() < length);
        assertEquals("16", reader.fontSizeLabel.getText().toString());
        // Two styles reach the host: size 16 with spacing 1, then size 16 with spacing 2.
        assertEquals("16/1 16/2", styles());
        // Lowered below 14, the size stays when a spacing tap refreshes the panel.
        for (int i = 0; i < 3; i++) reader.decrementButton.performClick();
        reader.mediumSpaceIcon.performClick();
        idle();
        // Three decrements take the size from 16 to 10, and the following spacing tap keeps it
        // there in the label and in the last style sent.
        assertEquals("10", reader.fontSizeLabel.getText().toString());
        assertEquals(10, recorder.styles.get(recorder.styles.size() - 1).getFontSize());

        // Aref Ruqaa, picked in the spinner, sets the page in its own file.
        long time = SystemClock.uptimeMillis();
        // A touch down on the spinner comes before the selection so the change goes through the
        // spinner's touch handling.
        reader.fontSpinner.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 0, 0, 0));
        reader.fontSpinner.setSelection(Font.AREF_RUQAA.ordinal());
        idle();
        assertNotEquals(Typeface.DEFAULT, Font.AREF_RUQAA.getTypeface());
        // The picked font's typeface is not the default one, and the shown page uses it.
        assertEquals(Font.AREF_RUQAA.getTypeface(), shownPage().textView.getTypeface());
    }

    @Test
    public void theBrightnessThumbStaysWhereItWasLeft() throws Exception {
        open(twoChapters(), 0);
        shadowOf(reader.getActivity()).clickMenuItem(R.id.ab_font_settings);
        BrightnessSeekListener listener = new BrightnessSeekListener(reader);
        // The listener is driven as a user drag: start, set progress, stop.
        listener.onStartTrackingTouch(reader.brightnessSeek);
        reader.brightnessSeek.setProgress(200);
        listener.onStopTrackingTouch(reader.brightnessSeek);
        // The panel closed and opened again.
        shadowOf(reader.getActivity()).clickMenuItem(R.id.ab_font_settings);
        shadowOf(reader.getActivity()).clickMenuItem(R.id.ab_font_settings);
        // After the panel is closed and opened again, the thumb still shows the 200 last set.
        assertEquals(200, reader.brightnessSeek.getProgress());
        // The slider's end is full brightness.
        reader.brightnessSeek.setProgress(255);
        listener.onStopTrackingTouch(reader.brightnessSeek);
        // 255 on the slider is written to the system screen_brightness setting as 255.
        assertEquals(255, Settings.System.getInt(reader.getContext().getContentResolver(), "screen_brightness"));
    }

    @Test
    public void aScalingTurnLeavesThePageReadUncovered() throws Exception {
        // Reader animation 1 is set before opening so the pager starts with that page transformer.
        ReaderSettings.getInstance(RuntimeEnvironment.getApplication()).setReaderAnimation(1);
        open(twoChapters(), ONE.length() + TWO.indexOf("line 20"));
        int item = reader.pager.getCurrentItem();
        // Left to right: the page before is pinned under the page read, the next one lies off it.
        RecyclerView.LayoutManager pages = ((RecyclerView) reader.pager.getChildAt(0)).getLayoutManager();
        View before = pages.findViewByPosition(item - 1), next = pages.findViewByPosition(item + 1);
        // The previous item is translated back to the pager's left edge, under the current page.
        assertEquals(0, before.getLeft() + before.getTranslationX(), 0);
        // The next item sits two page widths from the left, outside the visible page.
        assertEquals(2 * next.getWidth(), next.getLeft() + next.getTranslationX(), 0);
    }

    @Test
    public void aShrinkingTurnBackShowsThePageComingIn() throws Exception {
        // Reader animation 2 with an Arabic book, so the pager runs right to left.
        ReaderSettings.getInstance(RuntimeEnvironment.getApplication()).setReaderAnimation(2);
        open(twoChapters().info("language", "ar"), ONE.length() + TWO.indexOf("line 20"));
        int item = reader.pager.getCurrentItem();
        // Two pages back by hand: the second grows from under the first, shown.
        reader.pager.beginFakeDrag();
        reader.pager.fakeDragBy(-100);
        // The two drags add up to one pager width, moving one page back.
        reader.pager.fakeDragBy(100 - reader.pager.getWidth());
        reader.pager.endFakeDrag();
        idle();
        reader.pager.beginFakeDrag();
        reader.pager.fakeDragBy(-100);
        View coming = ((RecyclerView) reader.pager.getChildAt(0)).getLayoutManager().findViewByPosition(item - 2);
        // The item two back shows fully opaque as it comes in under the shown one.
        assertEquals(1, coming.getAlpha(), 0);
        reader.pager.endFakeDrag();
    }

    @Test
    public void opensInTheHostsStyleAndAThemeChangeRecoloursThePages() throws Exception {
        // Host style with size 18 and the brown theme, passed as the style extra.
        open(twoChapters(), new Intent().putExtra("position", ONE.length() + TWO.indexOf("line 20"))
                .putExtra("style", new ReaderStyle(18, ReaderColors.BROWN.ordinal(), 1, 2, 0)));
        int item = reader.pager.getCurrentItem();
        assertEquals(18, shownPage().textSize);
        assertEquals(ReaderColors.BROWN.getForegroundColor(), shownPage().textView.getCurrentTextColor());

        reader.darkLabel.performClick();
        assertEquals(ReaderColors.DARK.getForegroundColor(), shownPage().textView.getCurrentTextColor());
        assertEquals(ReaderColors.DARK.getBackgroundColor(), ((ColorDrawable) reader.pager.getBackground()).getColor());
        // The first style sent is the dark theme after the label tap, still justified.
        assertEquals(ReaderColors.DARK, recorder.styles.get(0).getColorTheme());
        assertTrue(recorder.styles.get(0).isJustified());

        // Vertical scrolling keeps the page read.
        reader.verticalScrollIcon.performClick();
        idle();
        // Switching to vertical scrolling keeps the same pager item.
        assertEquals(ViewPager2.ORIENTATION_VERTICAL, reader.pager.getOrientation());
        assertEquals(item, reader.pager.getCurrentItem());
    }

    @Test
    public void theSettingsScreensChoicesAreSavedAndTakeEffectOnReturn() throws Exception {
        open(twoChapters(), 0);
        ReaderActivity activity = controller.get();
        activity.findViewById(R.id.action_settings).performClick();
        Intent toSettings = shadowOf(activity).getNextStartedActivityForResult().intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get();
        // Each click turns on keep-awake, turns on volume keys and turns off reading progress.
        settings.findViewById(R.id.keepAwake).performClick();
        settings.findViewById(R.id.volumeUsed).performClick();
        settings.findViewById(R.id.enableProgress).performClick();
        settings.finish();
        // Pausing, delivering the result and resuming mimics coming back from the settings screen,
        // where the reader rereads the saved choices.
        controller.pause();
        shadowOf(activity).receiveResult(toSettings, Activity.RESULT_CANCELED, null);
        controller.resume();
        idle();

        ReaderSettings saved = new ReaderSettings(activity);
        assertTrue(saved.keepScreenOn && saved.volumeKeysEnabled);
        // Keep-awake sets FLAG_KEEP_SCREEN_ON on the activity's window.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Reading progress off: neither the footer's bar nor the page's percentage shows.
        assertEquals(View.GONE, reader.readerProgress.getVisibility());
        assertEquals(View.INVISIBLE, shownPage().progressView.getVisibility());
        int item = reader.pager.getCurrentItem();
        // With volume keys on, volume down turns to the next item.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(item + 1, reader.pager.getCurrentItem());
    }

    @Test
    public void aBookOpensWithTheProgressSettingsChosen() throws Exception {
        ReaderSettings settings = ReaderSettings.getInstance(RuntimeEnvironment.getApplication());
        // Progress settings saved before opening must take effect as the reader starts.
        settings.setProgressMode(1);
        settings.setProgressEnabled(false);
        open(twoChapters(), 0);
        assertEquals(1, reader.readerProgress.mode);
        assertEquals(View.GONE, reader.readerProgress.getVisibility());
        assertEquals(View.INVISIBLE, shownPage().progressView.getVisibility());
    }

    String styles() {
        StringBuilder styles = new StringBuilder();
        // Each style recorded becomes "size/spacing", separated by spaces.
        for (ReaderStyle style : recorder.styles) styles.append(" ").append(style.getFontSize()).append("/").append(style.getLineSpacing());
        return styles.toString().trim();
    }

    static String text(int chapter) {
        StringBuilder text = new StringBuilder();
        // 60 lines per chapter; line lengths give a chapter of 2450 characters.
        for (int i = 0; i < 60; i++) {
            text.append("Chapter ").append(chapter).append(" line ").append(i).append(" with a few more words.\n");
        }
        return text.toString();
    }

    static TestBooks twoChapters() {
        int length = ONE.length() + TWO.length();
        JSONArray breaks = new JSONArray();
        // Breaks at 200, 400 and on to 4800 are 24 entries; adding 4899, the book's last offset,
        // makes 25 printed pages.
        for (int offset = 200; offset < length; offset += 200) breaks.put(offset);
        return new TestBooks("epub", 10).info("length", length).chapter("One", 0, ONE)
                .chapter("Two", ONE.length(), TWO).index("pages.json", breaks.put(length - 1));
    }

    ReaderPageFragment shownPage() {
        // The fragment of the current pager item, from the adapter.
        return reader.pagerAdapter.pageFragment(reader.pager.getCurrentItem());
    }

    void drag(int progress) throws InterruptedException {
        // Drives PageSeekListener as a user drag: start tracking, set progress, stop tracking;
        // then idle so the jump is done.
        PageSeekListener listener = new PageSeekListener(reader);
        listener.onStartTrackingTouch(reader.pageSlider);
        reader.pageSlider.setProgress(progress);
        listener.onStopTrackingTouch(reader.pageSlider);
        idle();
    }

    static void tap(ReaderPageFragment page, int offset) {
        Layout layout = page.textView.getLayout();
        int line = layout.getLineForOffset(offset);
        // x is the character's left edge and y the middle of its line, both shifted by the text's
        // origin in rootView.
        int x = (int) layout.getPrimaryHorizontal(offset) + page.metrics.originX;
        int y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2 + page.metrics.originY;
        long time = SystemClock.uptimeMillis();
        page.rootView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up follows the down 50 ms later at the same point, so the pair reads as a short tap.
        page.rootView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    void open(TestBooks book, int position) throws Exception {
        // The position extra alone, with no marks or style.
        open(book, new Intent().putExtra("position", position));
    }

    /** Starts the reader with ReaderBuilder's extras and waits until every chapter is paginated. */
    void open(TestBooks book, Intent extras) throws Exception {
        Activity host = Robolectric.setupActivity(Activity.class);
        book.write(host.getFilesDir(), 7);
        // bookId 7 matches the id the book was written under; the extras put first supply
        // position, marks or style.
        Intent intent = new Intent(host, ReaderActivity.class).putExtras(extras).putExtra("bookId", 7)
                .putExtra("title", "Book").putExtra("readerListener", recorder);
        controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ReaderFragment) reader = (ReaderFragment) fragment;
        }
        // findFirstUnloadedChapter() returns -1 once every chapter is loaded; the wait gives up
        // after 300 rounds.
        for (int i = 0; i < 300 && (reader.pagerAdapter == null || reader.pagerAdapter.book == null
                || reader.pagerAdapter.book.index.findFirstUnloadedChapter() != -1); i++) {
            idle();
        }
        // A final round lets work posted at the end of pagination run.
        idle();
    }

    static void idle() throws InterruptedException {
        // 20 rounds of 10 ms looper time plus 2 ms real sleeps, so loader threads can post back
        // between rounds.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    /**
     * Records the reader's host callbacks for the asserts; callbacks the tests never check do
     * nothing.
     */
    static final class Recorder implements ReaderListener {
        final List<Integer> positions = new ArrayList<>();
        final List<ReaderStyle> styles = new ArrayList<>();
        int samplesEnded;
        long lastOpened;
        /**
         * -1 until onReaderClosed reports a position.
         */
        int closed = -1;

        /**
         * Each position the reader reports, in order.
         */
        @Override public void onPositionChanged(int position) { positions.add(position); }
        @Override public void onSampleEnded() { samplesEnded++; }
        @Override public void onSyncNotesAndMarks(List<NotesAndMarks> list) {}
        @Override public void onStyleChanged(ReaderStyle style) { styles.add(style); }
        /**
         * Only the last time is kept; the test only checks it was set.
         */
        @Override public void onUpdateLastOpened(long time) { lastOpened = time; }
        @Override public void onShareBook() {}
        @Override public void onBookDetailsCLicked() {}
        @Override public void onSaveBookClicked(int bookId) {}
        @Override public void onDownloadBook() {}
        @Override public void onReaderClosed(int position) { closed = position; }
        @Override public int describeContents() { return 0; }
        @Override public void writeToParcel(Parcel dest, int flags) {}
    }
}
