/*
 * Reacts to each page the ViewPager2 settles on. It first stops a sample book from being paged
 * forward past its end marker. It then records reading stats and keeps the page between the first
 * available chapter and the last page. Finally it pushes the page's book offset to the listener,
 * the progress view, the slider and the page info. The page text stored at the end is what the
 * sample check reads on the next selection, so that check looks at the page being left.
 */
package app.pdfreader;


import androidx.viewpager2.widget.ViewPager2;

import app.reader.index.ChapterPageIndex;

public final class PageChangeCallback
extends ViewPager2.OnPageChangeCallback {

    public final ReaderFragment reader;

    public PageChangeCallback(ReaderFragment reader) {
        this.reader = reader;
    }

    @Override
    public void onPageSelected(int pos) {
        // a sample book may not be paged past its end marker
        if (reader.currentPageText != null
                && reader.currentPageText.contains("نهاية عينة الكتاب")
                && pos > reader.initialPage) {
            // Going back to initialPage, the last accepted page, ends the handling here and leaves
            // the stored position unchanged.
            reader.pager.setCurrentItem(reader.initialPage);
            if (reader.readerListener != null) {
                reader.readerListener.onSampleEnded();
            }
            return;
        }
        super.onPageSelected(pos);
        // This becomes the page the sample check sends the pager back to.
        reader.initialPage = pos;
        if (reader.pendingRefresh) {
            reader.pendingRefresh = false;
        }
        // sessionSaved is set only when this method redirects the pager below. The selection that
        // follows then skips the stats and the range check, and the flag is cleared.
        if (!reader.sessionSaved) {
            reader.recordReadingStats();
        }
        if (!reader.sessionSaved) {
            int last;
            if (reader.pagerAdapter.book != null) {
                last =
                        reader.pagerAdapter.book.index.pageCount - 1;
            } else {
                // Without a book, the upper bound is 1000000 and the lower bound stays 0.
                last = 1000000;
            }
            int first = 0;
            if (reader.pagerAdapter.book != null) {
                ChapterPageIndex idx = reader.pagerAdapter.book.index;
                boolean found = false;
                // The lower bound is the offset of the first chapter with a non-null entry, or the
                // offset of initialChapter when none has one. The chapters array must be at least
                // as long as chapterOffsets.
                for (int i = 0;
                        i < idx.chapterOffsets.length; i++) {
                    if (idx.chapters[i] != null) {
                        first = idx.chapterOffsets[i];
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    first = idx.chapterOffsets[idx.initialChapter];
                }
            }
            // Out-of-range pages are replaced without animation, and the flag marks this as a
            // redirect.
            if (pos > last) {
                reader.sessionSaved = true;
                reader.pager.setCurrentItem(last, false);
            } else if (pos < first) {
                reader.sessionSaved = true;
                reader.pager.setCurrentItem(first, false);
            } else {
                reader.sessionSaved = false;
            }
        } else {
            reader.sessionSaved = false;
        }
        // The selected page's start offset in the book becomes the reader's bookIndex and
        // currentPosition.
        int bookIndex =
                reader.pagerAdapter.pageStartOffset(pos);
        if (reader.readerListener != null) {
            reader.readerListener.onPositionChanged(bookIndex);
        }
        reader.bookIndex = bookIndex;
        reader.currentPosition = bookIndex;
        reader.readerProgress.setPosition(bookIndex);
        reader.readerProgress.invalidate();
        if (reader.pagerAdapter != null
                && reader.pagerAdapter.book != null) {
            // Computes the percentage read, shown on an inverted slider. For example, offset 250
            // in a length of 1000 gives 25, so a slider with max 100 is set to 75.
            int prog = Math.round(
                    Math.round(reader.bookIndex
                            / (float)reader.fileInfo.length * 100F));
            reader.pageSlider.setProgress(
                    reader.pageSlider.getMax() - prog);
            reader.updatePageInfo(reader.bookIndex);
            int currentPage = reader.pager.getCurrentItem();
            String text;
            if (reader.pagerAdapter.book != null
                    && reader.pagerAdapter.book.index != null) {
                text = reader.pagerAdapter.book
                        .index.getPageText(
                                currentPage).toString();
            } else {
                text = "";
            }
            // This text feeds the sample-end check on the next selection.
            reader.currentPageText = text;
            reader.pageOffset =
                    reader.pagerAdapter.pageStartOffset(
                            currentPage);
            reader.showPlayerIfSynced();
        }
    }
}
