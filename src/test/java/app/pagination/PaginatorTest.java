/*
 * Builds a styled chapter from plain text and a JSON list of style runs, checks which spans the
 * runs produce, then pages the text with Paginator at two page heights. The page offsets must
 * start at 0, end at the text length and rise strictly. The shorter page must give more of them.
 */
package app.pagination;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import app.spans.SpanBuilder;
import app.style.ColorSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaginatorTest {

    @Test
    public void styledChapterIsCutIntoPagesThatCoverItAll() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 60; i++) {
            text.append("Line ").append(i).append(" of a chapter that runs over several pages.\n");
        }
        // A run that is no array is skipped, a size step without its step gets no size, and a quote
        // begun mid-line stays a plain span.
        SpannableStringBuilder styled = SpanBuilder.buildSpannable(text.toString(),
                "[[0,4,0],\"x\",[5,9,100,\"#ff0000\"],[10,19,102],[7,50,4]]", null);
        // Type 0 over 0 to 4 becomes one StyleSpan; type 100 with a colour string becomes a
        // ColorSpan whose colour gains full alpha, 0xffff0000.
        assertEquals(1, styled.getSpans(0, 4, StyleSpan.class).length);
        assertEquals(0xffff0000, styled.getSpans(5, 9, ColorSpan.class)[0].getForegroundColor());
        assertEquals(0, styled.getSpans(10, 19, RelativeSizeSpan.class).length);
        assertEquals(7, styled.getSpanStart(styled.getSpans(7, 50, QuoteSpan.class)[0]));

        // Only the page height differs between the two calls, 800 against 300, so any change in
        // page count comes from it.
        TextPaint paint = new TextPaint();
        paint.setTextSize(30);
        int[] tall = Paginator.paginate(styled, 1, 0, 0, new PageParams(paint, 600, 800, 1f)).pageOffsets;
        int[] small = Paginator.paginate(styled, 1, 0, 0, new PageParams(paint, 600, 300, 1f)).pageOffsets;

        // A page asked to start inside the last word, with no break after it, pages the whole chapter.
        assertArrayEquals(new int[]{0, 7}, Paginator.paginate(new SpannableStringBuilder("The end"), 1, 0, 5,
                new PageParams(paint, 600, 300, 1f)).pageOffsets);

        // Each offset array marks page boundaries, so n pages give n plus one entries; strictly
        // rising values mean no page is empty.
        for (int[] pages : new int[][]{tall, small}) {
            assertEquals(0, pages[0]);
            assertEquals(text.length(), pages[pages.length - 1]);
            for (int i = 1; i < pages.length; i++) {
                assertTrue(pages[i] > pages[i - 1]);
            }
        }
        // More than two entries means the 60 lines fill at least two pages even at 800 pixels
        // tall.
        assertTrue(tall.length > 2);
        assertTrue(small.length > tall.length);
    }
}
