/*
 * Maps flat adapter positions onto pages of separately paged chapters, so chapters can be loaded
 * one by one around the first one opened. That chapter is anchored at position 500000 and
 * addChapter extends offsets outwards from it up to the first unloaded chapter; the lookup methods
 * convert between positions, page text and character offsets.
 */
package app.reader.index;

import app.book.Chapter;
import app.pagination.PagedChapter;

public final class ChapterPageIndex {
    /**
     * Position of each chapter's first page; -1 and Integer.MAX_VALUE mark chapters not yet placed
     * before and after the initial one, so lookups never land in them.
     */
    public final int[] chapterOffsets;
    public final PagedChapter[] chapters;

    public final int initialChapter;
    /**
     * One past the last placed position; earlier chapters leave it unchanged, as they take
     * positions below the anchor.
     */
    public int pageCount = 0;

    public ChapterPageIndex(Chapter[] book, PagedChapter initialPage) {
        this.chapters = new PagedChapter[book.length];
        this.chapterOffsets = new int[book.length];

        if (initialPage != null) {
            // chapterNumber is 1-based; with no initial page chapter 0 is the anchor and stays
            // null.
            this.initialChapter = initialPage.chapterNumber - 1;
        } else {
            this.initialChapter = 0;
        }

        this.chapters[initialChapter] = initialPage;
        // Large anchor, so earlier chapters can take lower positions without going negative.
        chapterOffsets[initialChapter] = 500000;
        // pageOffsets holds boundaries, so 11 entries mean 10 pages at 500000 to 500009 and a
        // count of 500010.
        pageCount = (initialPage != null ? initialPage.pageOffsets.length : 1) + chapterOffsets[initialChapter] - 1;

        for (int i = initialChapter - 1; i >= 0; i--) {
            chapterOffsets[i] = -1;
        }

        for (int i = initialChapter + 1; i < chapters.length; i++) {
            chapterOffsets[i] = Integer.MAX_VALUE;
        }
    }

    public void addChapter(PagedChapter page) {
        // Offsets are rebuilt from the anchor outwards, so chapters may arrive in any order; one
        // beyond a gap is stored but placed only once the gap is filled.
        chapters[page.chapterNumber - 1] = page;

        for (int i = initialChapter - 1; i >= 0; i--) {
            if (chapters[i] == null) break;
            chapterOffsets[i] = chapterOffsets[i + 1] - (chapters[i].pageOffsets.length - 1);
        }

        for (int i = initialChapter + 1; i < chapters.length; i++) {
            // Ends the method at the first gap, leaving pageCount at the end of the last
            // contiguous chapter; example: 5 pages after a 10-page anchor start at 500010, giving
            // 500015.
            if (chapters[i] == null) return;
            chapterOffsets[i] = chapterOffsets[i - 1] + (chapters[i - 1].pageOffsets.length - 1);
            pageCount = chapterOffsets[i] + chapters[i].pageOffsets.length - 1;
        }
    }

    public CharSequence getPageText(final int adapterPage) {
        int chapter = 0;
        // Picks the chapter before the first offset above the position, else the last chapter.
        // Example: offsets -1, 499996, 500000, 500010 and position 500003 give chapter 2, page 3.
        for (int i = 1; i < chapterOffsets.length; i++) {
            if (adapterPage < chapterOffsets[i]) {
                chapter = i - 1;
                break;
            } else {
                chapter = chapters.length - 1;
            }
        }

        final PagedChapter page = chapters[chapter];
        if (page == null) {
            android.util.Log.e("a", "Position requested for chapter which have not been loaded yet");
            return "";
        } else {
            final int pageIndex = adapterPage - chapterOffsets[chapter];

            if (chapter == chapterOffsets.length - 1 && pageIndex >= page.pageOffsets.length - 1) {
                android.util.Log.e("a", "Position requested is beyond the book pageIndex: " + pageIndex + " adapterPage:" + adapterPage);
                return "";
            } else {
                try {
                    // Any failure, such as a negative pageIndex, is logged and yields empty text.
                    return page.text.subSequence(page.pageOffsets[pageIndex],page.pageOffsets[pageIndex + 1]);
                } catch (Exception e) {
                    android.util.Log.e("a", "Position requested is beyond the book pageIndex: " + pageIndex + " adapterPage:" + adapterPage, e);
                    return "";
                }
            }
        }
    }

    /**
     * Returns textOffset plus the page's start, clamped to the last boundary past the end of the
     * book and to the chapter start for other out-of-range indices.
     */
    public int getPageOffset(final int adapterPage) {
        int chapter = 0;
        for (int i = 1; i < chapterOffsets.length; i++) {
            if (adapterPage < chapterOffsets[i]) {
                chapter = i - 1;
                break;
            } else {
                chapter = chapters.length - 1;
            }
        }

        final PagedChapter page = chapters[chapter];
        if (page == null) {
            return 0;// No offset yet loaded
        } else {
            final int pageIndex = adapterPage - chapterOffsets[chapter];

            if (chapter == chapterOffsets.length - 1 && pageIndex >= page.pageOffsets.length) {
                android.util.Log.e("a", "Position requested is beyond the book pageIndex: " + pageIndex + " pos:" + adapterPage);
                return page.textOffset + page.pageOffsets[page.pageOffsets.length - 1];
            } else {
                if (pageIndex >= 0 && pageIndex < page.pageOffsets.length) {
                    return page.textOffset + page.pageOffsets[pageIndex];
                } else {
                    return page.textOffset;
                }
            }
        }
    }

    /**
     * chapterToLookIn is 0-based and charOffset chapter-relative. Example: boundaries 0, 800,
     * 1600, 2000 at 500000 put 900 on 500001 and 1600 or more on 500002.
     */
    public int findPageIndex(final int chapterToLookIn, final int charOffset) {
        if (chapters[chapterToLookIn] == null) return -1;

        final int[] pages = chapters[chapterToLookIn].pageOffsets;

        for (int i = 1; i < pages.length; i++) {
            if (charOffset < pages[i]) {
                return chapterOffsets[chapterToLookIn] + i - 1;
            }
        }

        return chapterOffsets[chapterToLookIn] + pages.length - 2;
    }

    /**
     * Searches back from the initial chapter, then forward; returns a 1-based number as addChapter
     * expects, or -1 when all are loaded.
     */
    public int findFirstUnloadedChapter() {
        for (int i = initialChapter; i >= 0; i--) {
            if (chapters[i] == null) {
                return i + 1;
            }
        }

        for (int i = initialChapter + 1; i < chapters.length; i++) {
            if (chapters[i] == null) {
                return i + 1;
            }
        }

        return -1;
    }
}
