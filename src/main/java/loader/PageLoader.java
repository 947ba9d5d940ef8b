package loader;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.AsyncTaskLoader;

import app.book.Chapter;
import app.pagination.PagedChapter;
import app.pagination.PageLayoutConfig;
import app.pagination.PageParams;
import app.pagination.Paginator;
import app.reader.index.BookData;
import app.reader.index.ZipBookReader;
import app.spans.SpanBuilder;

import co.ixtara.reader.api.IxtaraFileInfo;

/**
 * Paginates a book one chapter per load. The first load paginates the chapter holding the current
 * position, so that a page starts there, and delivers the book with only that chapter; each
 * further start paginates the next chapter still missing (see ChapterPageIndex) and delivers the
 * book again. A book already loaded (given when repaginating) lends its info, contents and page
 * numbers. A book or chapter that can't be read delivers null. The book's password must be set on
 * ZipBookReader before the loader starts.
 */
public final class PageLoader extends AsyncTaskLoader<BookData> {
    public final BookData previous;
    public final String bookPath;
    public final int currentPosition;
    public final PageParams params;
    public final PageLayoutConfig config;
    public final String searchQuery;
    public BookData book;
    /** A chapter paginated in the background, added to the book's index on the main thread. */
    public PagedChapter pending;

    public PageLoader(FragmentActivity activity, BookData previous, String bookPath, int currentPosition,
                      PageParams params, PageLayoutConfig config, String searchQuery) {
        super(activity);
        this.previous = previous;
        this.bookPath = bookPath;
        this.currentPosition = currentPosition;
        this.params = params;
        this.config = config;
        this.searchQuery = searchQuery;
    }

    @Override
    protected void onStartLoading() {
        // No cached result is returned: every start loads. Once the book is set, each load
        // paginates the next missing chapter.
        forceLoad();
    }

    @Override
    public BookData loadInBackground() {
        if (book == null) {
            IxtaraFileInfo info = previous != null ? previous.info : ZipBookReader.readBookInfo(bookPath);
            Chapter[] toc = previous != null ? previous.toc : ZipBookReader.readToc(bookPath);
            if (info == null || toc == null || toc.length == 0) {
                return null;
            }
            int chapter = 0;
            // Picks the last chapter whose start is at or before the position, or chapter 0 if
            // none is. With starts 0, 500 and 1200 and position 800, it picks chapter index 1.
            while (chapter + 1 < toc.length && toc[chapter + 1].startOffset <= currentPosition) {
                chapter++;
            }
            // Chapter numbers are 1-based. The max gives 0 when the position lies before the first
            // chapter's start; otherwise 800 - 500 gives offset 300.
            PagedChapter first = paginate(toc, chapter + 1, Math.max(0, currentPosition - toc[chapter].startOffset));
            if (first == null) {
                return null;
            }
            return previous != null
                    ? new BookData(info, toc, first, previous.pageOrder, previous.locations)
                    : new BookData(bookPath, info, toc, first);
        }
        // -1 means every chapter is paginated. The book is then delivered again with nothing
        // pending.
        int next = book.index.findFirstUnloadedChapter();
        if (next != -1) {
            // Paginated here off the main thread, but added to the index only in deliverResult, so
            // the index never changes while the main thread reads it.
            pending = paginate(book.toc, next, 0);
            if (pending == null) {
                return null;
            }
        }
        return new BookData(book);
    }

    /**
     * Chapter number is 1-based; a page starts at startOffset within the chapter when it is not 0.
     * A chapter file holds the chapter's text (its length in the contents), then the style runs
     * of that text; a chapter of length 0 is all text.
     */
    public PagedChapter paginate(Chapter[] toc, int number, int startOffset) {
        String content = ZipBookReader.readChapterText(number, bookPath);
        if (content == null) {
            return null;
        }
        int length = toc[number - 1].length;
        // A length of 0, or one longer than the file, takes the whole file as text with no style
        // runs. With length 1000 in a 1400-character file, chars 1000 to 1399 are the runs.
        String text = length > 0 && length <= content.length() ? content.substring(0, length) : content;
        return Paginator.paginate(SpanBuilder.buildSpannable(text, content.substring(text.length()), config), number,
                toc[number - 1].startOffset, startOffset, params);
    }

    @Override
    public void deliverResult(BookData data) {
        // A failed load drops the book, so the next load starts over with the chapter at the
        // current position.
        if (data == null) {
            book = null;
        } else if (book == null) {
            book = data;
        } else if (pending != null) {
            // Deliveries after the first only add the chapter paginated in the background.
            book.index.addChapter(pending);
            pending = null;
        }
        super.deliverResult(data);
    }
}
