package app.pagination;

/**
 * One paginated chapter: its 1-based number, its page boundaries within the
 * chapter text, the text itself and the chapter's offset in the book.
 */
public final class PagedChapter {
    /**
     * 1-based, so the first chapter is 1.
     */
    public final int chapterNumber;
    /**
     * These are offsets into text, not the book; add textOffset for a position in the book.
     */
    public final int[] pageOffsets;
    public final CharSequence text;
    public final int textOffset;

    public PagedChapter(int chapterNumber, int[] pageOffsets, CharSequence text, int textOffset) {
        this.chapterNumber = chapterNumber;
        this.pageOffsets = pageOffsets;
        this.text = text;
        this.textOffset = textOffset;
    }
}
