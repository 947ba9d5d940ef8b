/*
 * Drives text selection on a reader page through long press, drag and release. A long press on an
 * image line opens an ImagePreviewFragment. Otherwise it selects the word under the finger, or,
 * when that word sits at an edge of exactly one existing MarkSpan, takes over that mark's whole
 * range. Dragging moves one end of the selection while a fixed word stays selected. Release turns
 * every NoteSpan into a MarkSpan holding book-wide offsets and opens the menu at the selection's
 * end. Selection state lives in the host's selection fields, touchX, touchY and isSelecting, which
 * MagnifierView reads while drawing.
 */
package app.pdfreader;

import android.animation.ObjectAnimator;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.gesture.LongPressDetector;

import co.ixtara.reader.R;
import co.ixtara.reader.api.NotesAndMarks;
import player.BookFilePaths;

public final class TextLongPressHandler extends LongPressDetector {

    public final ReaderPageFragment host;

    public TextLongPressHandler(ReaderPageFragment host, FragmentActivity activity) {
        super(activity);
        this.host = host;
    }

    @Override
    public boolean onLongPress(int x, int y) {
        // Span lookups need Spanned text. Plain text leaves the press unconsumed by returning
        // false.
        if (!(host.textView.getText() instanceof Spanned)) {
            return false;
        }

        ObjectAnimator anim = host.highlightAnimator;
        if (anim != null) {
            // end() jumps a running highlight animation to its final value before the text is
            // read.
            anim.end();
        }

        Spanned text = (Spanned) host.textView.getText();
        Layout layout = host.textView.getLayout();
        // Without a layout, lines cannot be mapped, so it returns before the vibration.
        if (layout == null) {
            return false;
        }

        ((Vibrator) host.requireActivity().getSystemService("vibrator"))
                .vibrate(30L);

        ImageSpan[] imageSpans = text.getSpans(
                0, text.length(), ImageSpan.class);

        // a long press on an image line opens the image instead of selecting text
        for (ImageSpan span : imageSpans) {
            // Each image span is mapped to the line holding its start, and that line's top and
            // bottom bound the hit test.
            int lineIdx = layout.getLineForOffset(
                    text.getSpanStart(span));
            int top = layout.getLineTop(lineIdx);
            int bottom = layout.getLineBottom(lineIdx);
            // The touch's vertical coordinate on the page, less the text's top, is compared
            // against the image's line bounds.
            if (y - host.metrics.originY >= top && y - host.metrics.originY <= bottom) {
                Fragment fragment = host.host;
                if (fragment != null) {
                    String imagePath = span.getSource();
                    String imageTextSource =
                            host.textSource;
                    if (fragment.getActivity() != null) {
                        DialogFragment imageDialogFragment =
                                new ImagePreviewFragment();
                        Bundle args = new Bundle();
                        args.putString(
                                "extra_image_path",
                                imagePath);
                        args.putString(
                                "extra_image_text_source",
                                imageTextSource);
                        imageDialogFragment.setArguments(args);
                        imageDialogFragment.setStyle(
                                DialogFragment.STYLE_NO_TITLE,
                                android.R.style.Theme_Light_NoTitleBar_Fullscreen);
                        imageDialogFragment.show(
                                fragment.getActivity()
                                        .getSupportFragmentManager(),
                                "image_dialog_tag");
                    }
                }
                // Returns false whether or not a dialog opened, so no selection starts on an image
                // line.
                return false;
            }
        }

        host.textView.setDrawingCacheEnabled(true);
        // MagnifierView crops from this drawing cache through getDrawingCache.
        host.textView.buildDrawingCache();

        if (ReaderPageFragment.cachedBitmap == null) {
            // The frame bitmap is decoded once into a static field shared by every page fragment,
            // and MagnifierView draws it.
            ReaderPageFragment.cachedBitmap =
                    BitmapFactory.decodeResource(
                            host.getResources(), R.drawable.magnifier_boarder);
        }

        // Setting isSelecting makes MagnifierView draw instead of returning early.
        host.isSelecting = true;
        // The host's touchX is the horizontal coordinate minus the screen offset.
        host.touchX =
                x - (int) BookFilePaths.horizontalOffset(host.requireActivity());
        host.touchY = y;
        int[] bounds = host.getWordBounds(
                host.touchX, y);
        // Everything is reset first, so a press that finds no word leaves an empty selection.
        host.selectionStart = 0;
        host.selectionEnd = 0;
        host.selectionAnchor = 0;
        host.selectionOffset = 0;
        host.textView.setSelection(0, 0);

        if (bounds != null && host.textView.getText() != null) {
            int start = bounds[0];
            host.selectionStart = start;
            // selectionOffset to selectionAnchor marks the word that onDrag keeps selected. Here
            // it starts as the pressed word itself.
            host.selectionOffset = start;
            int end = bounds[1];
            host.selectionEnd = end;
            host.selectionAnchor = end;

            // span lookup needs the bounds in ascending order
            int from = start;
            int to = end;
            if (start >= end) {
                from = end;
                to = start;
            }

            NotesAndMarks marks = null;

            // Works on a copy so that spans can be removed and the result set back with setText.
            SpannableString spannable = new SpannableString(host.textView.getText());
            MarkSpan[] existingSpans = spannable.getSpans(
                    from, to, MarkSpan.class
            );

            // Only a single overlapping MarkSpan is taken over. With zero or several, the pressed
            // word stays selected and marks stays null.
            if (existingSpans != null && existingSpans.length == 1) {
                AbstractMarkSpan span = existingSpans[0];
                marks = span.marks;
                int spanStart = spannable.getSpanStart(span);
                int spanEnd = spannable.getSpanEnd(existingSpans[0]);

                String spanText = spannable.toString()
                        .substring(spanStart, spanEnd);

                // Case where the word is at the span's start. The fixed word becomes the span's
                // last word. For example, with "red big cat" spanning 10 to 21, lastIndexOf gives
                // 7, so the offset is 21 - (11 - 7 - 1) = 18 and the anchor is 21. With no space,
                // the offset is spanStart.
                if (spanStart == from) {
                    host.selectionOffset = spanEnd - (
                            spanText.length() -
                            spanText.lastIndexOf(" ") - 1);
                    host.selectionAnchor = spanEnd;
                    host.selectionStart = spanStart;
                    host.selectionEnd = spanEnd;
                    spannable.removeSpan(existingSpans[0]);
                } else if (spanEnd == to) {
                    int spaceIdx = spanText.indexOf(" ");
                    host.selectionOffset = spanStart;
                    host.selectionAnchor = spanStart + spaceIdx;
                    host.selectionStart = spanStart;
                    host.selectionEnd = spanEnd;
                    spannable.removeSpan(existingSpans[0]);
                }
            }

            boolean textApplied = true;
            // If setText throws, the selection is cleared and no highlight is applied.
            try {
                host.textView.setText(spannable);
            } catch (Exception e) {
                host.selectionStart = 0;
                host.selectionEnd = 0;
                host.selectionAnchor = 0;
                host.selectionOffset = 0;
                host.textView.setSelection(0, 0);
                textApplied = false;
            }

            if (textApplied) {
                // Passes the captured mark, or null for a fresh selection.
                host.applySelectionHighlight(marks);
            }
        }

        // Redraws the magnifier now that the touch point and isSelecting are set.
        host.magnifier.invalidate();

        ReaderFragment reader = host.host;
        if (reader != null) {
            // Paging stays off while selecting, and onRelease turns it back on.
            reader.setSwipeEnabled(false);
        }

        ReaderFragment reader2 = host.host;
        if (reader2 != null && reader2.readerChrome != null) {
            reader2.readerChrome.hide();
        }

        // Returning true consumes the press.
        return true;
    }

    @Override
    public void onTap(int x, int y) {
        // A plain tap passes false here, while onRelease passes true.
        ReaderPageFragment.handleTap(host, x, y, false);
    }

    /**
     * Moves the free end of the selection to the word under the finger; the word it started from
     * (selectionOffset to selectionAnchor) stays selected.
     */
    @Override
    public void onDrag(int x, int y) {
        // Uses the same horizontal offset correction as onLongPress.
        host.touchX = x - (int) BookFilePaths.horizontalOffset(host.requireActivity());
        host.touchY = y;
        int[] bounds = host.getWordBounds(host.touchX, y);
        if (bounds != null) {
            // A word before selectionOffset spans from that word to the anchor. Any other word
            // spans from selectionOffset to the word's end.
            if (bounds[0] < host.selectionOffset) {
                host.selectionStart = bounds[0];
                host.selectionEnd = host.selectionAnchor;
            } else {
                host.selectionStart = host.selectionOffset;
                host.selectionEnd = bounds[1];
            }
            // Passes null, since a drag carries no mark.
            host.applySelectionHighlight(null);
        }
        host.magnifier.invalidate();
    }

    /**
     * Ends the selection: it becomes a mark (a new highlight, or the mark it was taken from, moved
     * to the selected text), the host is told, and its context menu opens at its last character.
     * Paging is allowed again.
     */
    @Override
    public void onRelease(int x, int y) {
        host.isSelecting = false;
        host.magnifier.invalidate();
        ReaderFragment reader = host.host;
        if (reader != null) {
            reader.setSwipeEnabled(true);
        }
        // Without a page layout, no raw offsets can be computed. The selection simply ends, with
        // isSelecting already cleared.
        if (host.pageLayout == null) {
            return;
        }
        SpannableString spannable = new SpannableString(host.textView.getText());
        // Holds end minus one of the last NoteSpan converted, used to place the menu. It stays -1
        // when there was none.
        int last = -1;
        for (NoteSpan span : spannable.getSpans(0, spannable.length(), NoteSpan.class)) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            last = end - 1;
            spannable.removeSpan(span);
            NotesAndMarks marks = span.marks;
            // Page positions are mapped through pageLayout.rawOffset and shifted by host.offset
            // into book offsets. For example, host.offset 5000 and rawOffset 120 give 5120.
            int from = host.offset + host.pageLayout.rawOffset(start);
            int to = host.offset + host.pageLayout.rawOffset(end);
            // A fresh selection becomes a blue highlight holding the selected text. A taken-over
            // mark is updated in place with the new range.
            if (marks == null) {
                marks = new NotesAndMarks(from, to, NotesAndMarks.TYPE_HIGHLIGHT, host.getTextBetween(start, end),
                        NotesAndMarks.HIGHLIGHT_COLOR_BLUE_INDEX, 0);
            } else {
                marks.setFromOffset(from);
                marks.setToOffset(to);
            }
            // A colour index outside HIGHLIGHT_COLORS, such as -1, falls back to the yellow entry.
            int color = marks.getColor() >= 0 && marks.getColor() < ReaderPageFragment.HIGHLIGHT_COLORS.length
                    ? ReaderPageFragment.HIGHLIGHT_COLORS[marks.getColor()] : ReaderPageFragment.HIGHLIGHT_COLORS[NotesAndMarks.HIGHLIGHT_COLOR_YELLOW_INDEX];
            spannable.setSpan(new MarkSpan(color, marks), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The converted spans reach the view before syncHighlights runs.
        host.textView.setText(spannable);
        host.syncHighlights();
        Layout layout = host.textView.getLayout();
        // When a span was converted, the menu point moves to its last character. Layout
        // coordinates are shifted by originX and originY into page coordinates, the reverse of the
        // originY subtraction in onLongPress.
        if (layout != null && last >= 0) {
            x = (int) layout.getPrimaryHorizontal(last) + host.metrics.originX;
            y = layout.getLineTop(layout.getLineForOffset(last)) + host.metrics.originY;
        }
        ReaderPageFragment.handleTap(host, x, y, true);
    }
}
