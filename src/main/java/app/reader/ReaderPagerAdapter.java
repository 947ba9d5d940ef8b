/*
 * Pager adapter that turns a paginated book into page fragments over a fixed item count. The
 * constructor sets up a hidden TextView with the current font, size and spacing, and
 * ReaderLoaderCallbacks measures pages with its paint. repaginate restarts loader 200 with those
 * callbacks, which fill book and call back into bindPageFragment, pageIndexForOffset and
 * pageStartOffset. Pages created before their chapter is paged become placeholders with position
 * -1, and the callbacks bind them later. Font, color and justification changes are pushed onto the
 * fragments kept in the inherited fragments map, and a font change also repaginates.
 */
package app.reader;

import android.graphics.Paint;
import android.graphics.text.LineBreaker;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import co.ixtara.reader.R;
import co.ixtara.reader.api.Font;
import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.api.ReaderColors;
import co.ixtara.reader.api.IxtaraFileInfo;

import app.reader.index.BookData;
import app.reader.index.ChapterPageIndex;
import app.reader.index.ZipBookReader;
import app.book.Chapter;
import app.book.PageMetrics;
import app.pagination.PageLayoutConfig;
import app.pagination.PageParams;
import app.pdfreader.ReaderHolder;
import app.pdfreader.ReaderPageFragment;

import java.util.ArrayList;
import java.util.LinkedList;

public final class ReaderPagerAdapter extends BasePagerAdapter {
    public BookData book;

    /**
     * A shared PageMetrics singleton, created from the display metrics by whichever adapter is
     * built first.
     */
    public final PageMetrics metrics;
    public final ArrayList<NotesAndMarks> notesAndMarks;
    public final boolean showBorder;
    /**
     * The printed page number from the last bindPageFragment: 0 when the book has no page order,
     * and -1 when the page starts past every entry.
     */
    public int pageNumber;
    /**
     * Start offset of the page bound last, moved past its leading blanks; bindPageFragment
     * overwrites it on each call.
     */
    public int pageOffset;
    /**
     * Book offset the pager should show; repaginate sets it, and the loader callbacks set it from
     * bookIndex after a load.
     */
    public int currentPosition;
    public final LoaderManager loaderManager;
    public final PageLayoutConfig layoutConfig;
    /**
     * Cleared by repaginate and set again once the loader result has rebound the pager, so that
     * rebinding happens once per reload.
     */
    public boolean loaded;
    public ReaderHolder readerHolder;
    public PageParams pageParams;
    public final FragmentActivity activity;
    public final String bookPath;
    public final String bookTitle;
    public final boolean isArabic;
    public final int pageWidth;
    public final int pageHeight;
    public String searchQuery;
    /**
     * Book offset of a note to mark on the page that contains it; -1 means none, and the value is
     * reset once it has been applied.
     */
    public int pendingHighlight = -1;
    /**
     * Passed to ZipBookReader each time a loader is created, before the chapters are decoded.
     */
    public String password;
    /** Whether the first load has set up the reader screen. */
    public boolean initialized;
    /** Book offset of the search hit the reader jumped to, or -1. */
    public int searchResultOffset = -1;


    /**
     * The book info is read from the archive here only to pick a typeface: language "ar" gets the
     * main typeface, and any other language, or no info at all, gets the English one.
     */
    public ReaderPagerAdapter(String bookPath, int currentPosition,
                       ArrayList<NotesAndMarks> notesAndMarks, int pageWidth, int pageHeight, FragmentActivity activity,
                       LoaderManager loaderManager, boolean showBorder, String bookTitle, boolean isArabic){
        super(activity);

        this.bookPath = bookPath;
        this.bookTitle = bookTitle;
        this.isArabic = isArabic;
        this.currentPosition = currentPosition;
        this.notesAndMarks = notesAndMarks;
        this.loaderManager = loaderManager;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.activity = activity;

        DisplayMetrics d = this.activity.getResources().getDisplayMetrics();

        if (PageMetrics.instance == null) {
            PageMetrics.instance = new PageMetrics(d);
        }
        this.metrics = PageMetrics.instance;
        textView = new TextView(activity);
        IxtaraFileInfo bookInfo = ZipBookReader.readBookInfo(bookPath);
        if (bookInfo != null && bookInfo.language.trim().equals("ar"))
            textView.setTypeface(font.getTypeface());
        else textView.setTypeface(font.getEnTypeface());
        textView.setLineSpacing(0.0f, font.getLineSpaceMultiplier()[lineSpacingIndex]);
        textView.setTextSize(textSize);
        textView.getPaint().setAntiAlias(true);
        textView.getPaint().setLinearText(true);
        textView.getPaint().setSubpixelText(true);
        this.showBorder = showBorder;
        // Built from the page size and book path, and handed to every PageLoader that the
        // callbacks create.
        layoutConfig = new PageLayoutConfig(this.activity, pageWidth, pageHeight, bookPath);
    }

    /**
     * Requires book and its index to be set. The method fills the fragment with the page text at
     * the pager position, its book offset, a printed page label, percent read and the notes and
     * marks that touch the page.
     */
    public final void bindPageFragment(int position, ReaderPageFragment frag) {
        var chapterPageIndex = book.index;
        var lastChapter = chapterPageIndex.chapters[chapterPageIndex.chapters.length - 1];
        // The last page is the one whose position, relative to the last chapter's first page,
        // equals that chapter's page boundary count minus 2.
        var lastPage = lastChapter != null && position - chapterPageIndex.chapterOffsets[chapterPageIndex.chapterOffsets.length - 1]
                == lastChapter.pageOffsets.length - 2;
        pageOffset = chapterPageIndex.getPageOffset(position);

        var offset = pageOffset;
        int page;
        // The printed page is the first pageOrder entry at or past the page start, counted from 1:
        // with entries 100, 250 and 400, a page starting at 180 is page 2. A start past all
        // entries leaves -1 and an empty label.
        if (book != null && book.pageOrder != null) {
            var order = book.pageOrder;
            page = -1;
            for (int i = 0; i < order.length; i++) {
                if (offset <= order[i]) {
                    page = i + 1;
                    break;
                }
            }

        }
        else
            page = 0;

        pageNumber = page;
        String pageLabel;
        if (page == -1) {
            pageLabel = "";
        }
        else {
            pageLabel = activity.getString(R.string.page) + " " + pageNumber;
        }

        String progressText;
        if (lastPage) {
            progressText = "100%";
        }
        else {
            // Percent read is truncated toward zero: offset 499 in a book of length 1000 gives
            // 49%, and only the last page shows 100%.
            int progress = (int) ((pageOffset / (float) book.info.length) * 100f);
            progressText = progress +"%";
        }


        CharSequence mainText = book.index.getPageText(position);
        var length = mainText.length();
        // Leading spaces and newlines are skipped, but never the final character. The page offset
        // moves by the same count so that highlight ranges match the trimmed text: for "\n\n abc",
        // 3 characters are skipped and the offset grows by 3.
        if (length > 0) {
            int s = 0;
            for (
                    char c = mainText.charAt(s);
                    s < length - 1 && (c == ' ' || c == '\n');
                    c = mainText.charAt(++s)
            ) {
            }

            if (s != 0) {
                mainText = mainText.subSequence(s, length);
                pageOffset = pageOffset + s;
            }
        }
        var mainTextWidth = pageWidth;
        var highlightsList = new LinkedList<NotesAndMarks>();
        length = mainText.length();

        // An entry is kept when its start or its end falls in [pageOffset, pageOffset + length);
        // bookmarks are collected here too, and isBookmarked relies on that.
        for (var entry : notesAndMarks) {
            var startOffset = entry.getFromOffset();
            var endOffset = entry.getToOffset();
            if (startOffset >= pageOffset && startOffset < pageOffset + length
                    || endOffset >= pageOffset && endOffset < pageOffset + length)
                highlightsList.add(entry);
        }

        frag.mainText = mainText;
        frag.offset = pageOffset;
        frag.position = position;
        frag.lastPage = lastPage;
        frag.progressText = progressText;
        frag.timeText = pageLabel;
        frag.font = font;
        frag.textSize = textSize;
        frag.lineSpacing = lineSpacingIndex;
        frag.justified = justified;
        frag.colors = colors;
        frag.metrics = metrics;
        frag.textSource = bookPath;
        frag.mainTextWidth = mainTextWidth;
        frag.isArabic = isArabic;
        frag.highlights = highlightsList;
        frag.bookTitle = bookTitle;
        frag.showBorder = showBorder;
        frag.searchResultOffset = searchResultOffset;
        frag.paint.setColor(colors.getBackgroundColor());
        frag.paint.setStyle(Paint.Style.FILL);

        // The pending note goes only to the page whose range holds it, and it is cleared
        // afterwards so no other page repeats it. The marker is drawn at once only if the fragment
        // already has its views.
        if (pendingHighlight != -1 && pendingHighlight >= pageOffset && pendingHighlight < pageOffset + length) {
            frag.pendingNoteOffset = pendingHighlight;

            if (pendingHighlight != -1 && frag.textView != null) {
                SpannableStringBuilder text;
                // Justified pages mark the laid-out page text; the others mark a fresh copy of the
                // raw page text.
                if (frag.justified) {
                    text = frag.pageLayout.text;
                } else {
                    text = new SpannableStringBuilder(frag.mainText);
                }
                frag.addNoteMarker(text);
            }
            pendingHighlight = -1;
        }
    }

    /**
     * Updates the measuring TextView so the next pagination measures with the new font, then
     * repaginates around pos, the book offset to keep in view. The typeface choice here follows
     * the loaded book's isArabic flag.
     */
    public final void applyFont(int pos, Font font) {
        this.font = font;
        if (book != null && book.info.isArabic) textView.setTypeface(font.getTypeface());
        else textView.setTypeface(font.getEnTypeface());
        textView.setLineSpacing(0.0f, this.font.getLineSpaceMultiplier()[lineSpacingIndex]);
        textView.setTextSize(textSize);

        // Justification mode exists only from Android Q (API 29), so older devices keep the
        // TextView's default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            var justificationMode = justified ? LineBreaker.JUSTIFICATION_MODE_INTER_WORD : LineBreaker.JUSTIFICATION_MODE_NONE;
            textView.setJustificationMode(justificationMode);
        }

        repaginate(pos);
    }

    /**
     * Each fragment is recorded under its position so that later style changes and the loader
     * callbacks can reach it; creating the same position again replaces the entry.
     */
    @Override
    public final Fragment createFragment(int position) {
        Log.i("b", "createFragment:" + position);
        var frag = newPageFragment(position);
        frag.host = host;
        fragments.put(position, frag);

        return frag;
    }

    public final boolean isBookmarked(int position) {
        ReaderPageFragment fg;
        // It is true only if the fragment at this position was bound to this same position, not
        // left as a placeholder, and one of its collected marks is a bookmark.
        if ((fg = (ReaderPageFragment) fragments.get(position)) != null) {
            if (position == fg.position) {
                var hls = fg.highlights;

                for (var m : hls) {
                    if (m.getType() == NotesAndMarks.TYPE_BOOKMARK)
                        return true;
                }

                return false;
            }
        }

        return false;
    }

    public final ReaderPageFragment newPageFragment(int position) {
        var fragment = new ReaderPageFragment();
        ChapterPageIndex chapterIndex;
        // Positions before the first paginated chapter, or past the last page (pageCount - 1), get
        // an empty placeholder with position -1.
        if (book != null && (chapterIndex = book.index).pageCount != 0) {
            // first page of the first loaded chapter, or of the initial chapter while none is loaded
            int[] offsets = chapterIndex.chapterOffsets;
            int i = 0;
            // Leading chapters that are not paged yet are skipped; if no chapter is paged, the
            // initial chapter's first page becomes the lower bound.
            while (i < offsets.length && chapterIndex.chapters[i] == null) {
                i++;
            }
            int firstPage = i < offsets.length ? offsets[i] : offsets[chapterIndex.initialChapter];

            if (position >= firstPage) {
                var bk = book;
                if (position <= ((bk != null) ? bk.index.pageCount - 1 : 0)) {
                    // Thread.run executes the lambda on the calling thread, so the fragment is
                    // fully bound before it is returned.
                    new Thread(() -> bindPageFragment(position, fragment)).run();
                    return fragment;
                }
            }
        }

        // empty placeholder page
        fragment.mainText = "";
        fragment.offset = 0;
        fragment.position = -1;
        fragment.lastPage = false;
        fragment.progressText = "";
        fragment.timeText = "";
        fragment.font = font;
        fragment.textSize = textSize;
        fragment.lineSpacing = lineSpacingIndex;
        fragment.justified = justified;
        fragment.colors = colors;
        fragment.metrics = metrics;
        fragment.textSource = bookPath;
        fragment.mainTextWidth = pageWidth;
        fragment.isArabic = isArabic;
        fragment.highlights = new LinkedList<>();
        fragment.bookTitle = bookTitle;
        fragment.showBorder = showBorder;
        fragment.paint.setColor(colors.getBackgroundColor());
        fragment.paint.setStyle(Paint.Style.FILL);

        return fragment;
    }

    @Override
    public final int getItemCount() {
        // The count is fixed and does not depend on the book; positions past the last page are
        // built as placeholders.
        return 1000001;
    }

    /**
     * Fragments that have views are recolored in place, and those without views only store the new
     * colors.
     */
    public final void setColors(ReaderColors colors) {
        this.colors = colors;
        notifyDataSetChanged();
        for (int ix = 0 ; ix < fragments.size() ; ix++) {
            var key = fragments.keyAt(ix);
            var fragment = (ReaderPageFragment) fragments.get(key);
            fragment.colors = colors;

            if (fragment.textView != null) {
                fragment.textView.setTextColor(this.colors.getForegroundColor());
                fragment.rootView.setBackgroundResource(fragment.colors.getBackgroundDrawable(fragment.showBorder));
                fragment.timeView.setTextColor(fragment.colors.getForegroundLightColor());
                fragment.progressView.setTextColor(fragment.colors.getForegroundLightColor());
            }
        }
    }

    /**
     * Does nothing before a book has loaded. The loader is destroyed first so that initLoader
     * builds a new one with the current PageParams instead of reusing the old result. Paging and
     * the slider stay disabled until the final result re-enables them, and clearing loaded makes
     * the callbacks rebind the pager once.
     */
    public final void repaginate(int pos) {
        if (book == null)
            return;
        currentPosition = pos;
        loaded = false;
        loaderManager.destroyLoader(200);
        ReaderHolder rh;
        if ((rh = readerHolder) != null) {
            rh.reader.pageSlider.setEnabled(false);
            rh.reader.readerProgress.setLoading(true);
            rh.reader.pager.setEnabled(false);
        }

        Bundle args;
        (args = new Bundle()).putInt("extra_loading_mode", 1);
        loaderManager.initLoader(200, args, new ReaderLoaderCallbacks(this));
    }


    /**
     * Finds the last chapter whose start is at or before the offset, then asks the index for the
     * page at that offset relative to the chapter's start. For starts 0, 500 and 1200, offset 700
     * gives chapter 1 and relative offset 200. It returns -1 when there is no book or that chapter
     * is not paged yet.
     */
    public final int pageIndexForOffset(int offset) {
        if (book == null) return -1;
        int foundChapter = -1;
        for (int i = 1; i < book.toc.length; i++) {
            if (offset < book.toc[i].startOffset) {
                foundChapter = i -1;
                break;
            }
        }

        if (foundChapter == -1) {
            foundChapter = book.toc.length - 1;
        }
        var chapterIndex = book.index;
        if (chapterIndex.chapters[foundChapter] == null) {
            return -1;
        } else {
            var o = book.toc[foundChapter].startOffset;
            return chapterIndex.findPageIndex(foundChapter, offset - o);
        }
    }

    /** The page fragment built for a pager position, or null. */
    public final ReaderPageFragment pageFragment(int position) {
        return (ReaderPageFragment) fragments.get(position);
    }

    /**
     * Returns 0 while there is no book, index or page; otherwise it returns the index's start
     * offset for the page.
     */
    public final int pageStartOffset(int position) {
        var b = book;
        return (b == null || b.index == null) 
                ? 0 : (book.index.pageCount == 0) 
                ? 0 : book.index.getPageOffset(position);
    }

    /**
     * Returns the last toc chapter whose start is at or below the offset; an offset before the
     * second chapter's start, even a negative one, gives the first chapter. book must be set and
     * toc must not be empty.
     */
    public final Chapter chapterAt(int offset) {
        var chapters = book.toc;
        for (int i = 1; i < chapters.length; i++) {
            if (chapters[i].startOffset > offset) {
                return chapters[i - 1];
            }
        }

        return chapters[chapters.length - 1];
    }

    /**
     * Uses the same scan as chapterAt but returns the chapter's position in toc instead of the
     * chapter itself.
     */
    public final int chapterIndexAt(int offset) {
        var chapters = book.toc;

        for (int i = 1; i < chapters.length; i++) {
            if (chapters[i].startOffset > offset) {
                return i - 1;
            }
        }
        return chapters.length - 1;
    }

    /**
     * Rebuilds the text of each page that has views: justified pages reuse the laid-out page text
     * when there is one, and the others start from the raw page text. Highlights, a pending note
     * marker and image spans are added before the text is shown again.
     */
    public final void setJustified(boolean justified) {
        super.justified = justified;
        notifyDataSetChanged();
        super.justified = justified;
        for (int i = 0; i < fragments.size(); i++) {
            var key = fragments.keyAt(i);

            var frag = (ReaderPageFragment) fragments.get(key);
            if (frag != null) {
                frag.justified = justified;
                if (frag.textView != null) {
                    SpannableStringBuilder s;
                    if (justified && frag.pageLayout != null) {
                        s = frag.pageLayout.text;
                    } else {
                        s = new SpannableStringBuilder(frag.mainText);
                    }

                    if (frag.highlights != null && frag.highlights.size() > 0) {
                        frag.addHighlights(s);
                    }

                    if (frag.pendingNoteOffset != -1) {
                        frag.addNoteMarker(s);
                    }
                    frag.loadImageSpans(s);
                    frag.showText(s);
                }
            }
        }
    }
}
