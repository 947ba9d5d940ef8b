package app.pagination;

/**
 * One paginated chapter (not a listener): its 1-based number, its page boundaries within the
 * chapter text, the text itself and the chapter's offset in the book.
 */
public final class BookListener {
    public final int chapterNumber;
    public final int[] pageOffsets;
    public final CharSequence text;
    public final int textOffset;

    public BookListener(int chapterNumber, int[] pageOffsets, CharSequence text, int textOffset) {
        this.chapterNumber = chapterNumber;
        this.pageOffsets = pageOffsets;
        this.text = text;
        this.textOffset = textOffset;
    }
}
