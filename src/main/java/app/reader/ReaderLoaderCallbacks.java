/*
 * Loader callbacks that paginate a book and wire the result into the reader screen. onCreateLoader
 * builds PageParams from the adapter's measuring TextView and page size and returns a PageLoader.
 * onLoadFinished stores the returned BookData on the adapter, sets the reader fragment up on the
 * first result or rebinds the pager after a repaginate, and binds placeholder pages whose chapters
 * are now paged. It restarts loader 200 until no chapter is null, and only then re-enables the
 * slider, may jump to the configured start chapter and redraws progress. A null result shows a
 * toast and finishes the activity.
 */
package app.reader;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import co.ixtara.reader.R;
import co.ixtara.reader.api.IxtaraFileInfo;

import app.reader.index.BookData;
import app.reader.index.ChapterPageIndex;
import app.reader.index.ZipBookReader;
import loader.PageLoader;
import app.book.Chapter;
import app.pagination.PagedChapter;
import app.pagination.PageParams;
import app.pdfreader.ReaderFragment;
import app.pdfreader.ReaderHolder;
import app.pdfreader.ReaderPageFragment;
import player.ReadingStatsTracker;
import player.ReaderSettings;

import java.util.Objects;

public final class ReaderLoaderCallbacks implements LoaderManager.LoaderCallbacks {
    public final ReaderPagerAdapter pager;
    /**
     * Read from the extra_loading_mode argument: 0 starts the loader without the adapter's
     * BookData, while any other value, including the -1 default and the 1 that repaginate passes,
     * hands the current BookData to the loader.
     */
    public int loadingMode;

    public ReaderLoaderCallbacks(ReaderPagerAdapter adapter) {
        pager = adapter;
    }

    @Override
    public final Loader onCreateLoader(int id, Bundle args) {
        // With no arguments nothing is built and null is returned instead of a loader.
        if (args != null) {
            loadingMode = args.getInt("extra_loading_mode", -1);
            // The loader decodes the chapters with the book's key.
            ZipBookReader.setPassword(pager.password);

            // The params are kept on the adapter as well as given to the loader; the height is
            // reduced by 100 and the line spacing is the font's multiplier at lineSpacingIndex, so
            // that index must lie inside the font's array.
            pager.pageParams = new PageParams(
                    pager.textView.getPaint(),
                    pager.pageWidth,
                    pager.pageHeight - 100,
                    pager.font.getLineSpaceMultiplier()[pager.lineSpacingIndex]
            );

            if (loadingMode != 0)
                return new PageLoader(
                        pager.activity,
                        pager.book,
                        pager.bookPath,
                        pager.currentPosition,
                        pager.pageParams,
                        pager.layoutConfig,
                        pager.searchQuery
                );
            else
                return new PageLoader(
                        pager.activity,
                        null,
                        pager.bookPath,
                        pager.currentPosition,
                        pager.pageParams,
                        pager.layoutConfig,
                        pager.searchQuery

                );
        }
        return null;
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        // Every non-null result replaces the adapter's book, so the pages bound below read the
        // newest pagination.
        BookData bookData = (BookData) data;
        if (bookData != null) {
            pager.book = bookData;
            // initialized is set only here and never cleared in this code, so the full screen
            // setup runs on the first successful result only.
            if (!pager.initialized) {
                pager.initialized = true;
                pager.loaded = true;

                ReaderHolder rh = pager.readerHolder;

                ReaderFragment reader = rh.reader;
                reader.pager.setEnabled(true);
                reader.loadingProgress.setVisibility(View.GONE);
                reader.fileInfo = reader.pagerAdapter.book.info;
                reader.pageSlider.setMax(100);
                // The slider runs backwards: with bookIndex 250 in a book of length 1000, 25% is
                // read and progress becomes 100 - 25 = 75.
                int progress = reader.pageSlider.getMax() - Math.round((reader.bookIndex / (float) reader.fileInfo.length) * 100);
                reader.pageSlider.setProgress(progress);
                reader.updatePageInfo(reader.bookIndex);
                // The adapter is attached before the pager is moved, and setCurrentItem without
                // smooth scrolling jumps straight to the page that holds bookIndex.
                reader.pager.setAdapter(reader.pagerAdapter);
                reader.pagerAdapter.currentPosition = reader.bookIndex;
                int pageIndex = reader.pagerAdapter.pageIndexForOffset(reader.bookIndex);
                reader.pager.setCurrentItem(pageIndex, false);
                // The progress bar receives the chapter list, book length, position, colors and
                // justify setting, and is then redrawn.
                reader.readerProgress.setChapters(reader.pagerAdapter.book.toc);
                reader.readerProgress.setBookLength(reader.pagerAdapter.book.info.length);
                reader.readerProgress.setPosition(reader.bookIndex);
                reader.readerProgress.setColors(reader.colorTheme);
                reader.readerProgress.setJustified(ReaderSettings.getInstance(reader.getContext()).justified);
                reader.readerProgress.invalidate();
                reader.pageSlider.setProgress(reader.pageSlider.getMax() - Math.round((reader.bookIndex / (float)reader.fileInfo.length) * 100));
                reader.pageSlider.invalidate();
                String chapterTitle;
                if (reader.pagerAdapter.book != null)
                    chapterTitle = reader.pagerAdapter.chapterAt(reader.bookIndex).title;
                else
                    chapterTitle = "";
                reader.tocText.setText(chapterTitle);
                // The page is made when the pager lays out, so its bookmark is asked after that.
                reader.pager.post(() -> {
                    if (reader.pagerAdapter.isBookmarked(reader.pager.getCurrentItem()))
                        reader.bookmarkIcon.setImageDrawable(ResourcesCompat.getDrawable(reader.getResources(), R.drawable.ic_filled_bookmark, null));
                    else
                        reader.bookmarkIcon.setImageDrawable(ResourcesCompat.getDrawable(reader.getResources(), R.drawable.ab_bookmark, null));
                });

                // The stats session is reset and restarted from the current book, page and offset
                // so its figures follow the new layout; a wordsPerPage of 0 is stored as 1, so the
                // tracker never holds zero.
                ReadingStatsTracker tracker = ReadingStatsTracker.get(reader.getContext());
                int bookId = reader.bookId;
                int pendingPage = reader.pendingPage;
                int bookIndex = reader.bookIndex;
                int wordsPerPage = reader.fileInfo.wordPerPage;
                int wordsPerMinute = reader.fileInfo.wordsPerMinute;
                tracker.reset();

                tracker.startSession(bookId, pendingPage, bookIndex);
                tracker.wordsPerMinute = wordsPerMinute;
                tracker.wordsPerPage = (wordsPerPage == 0) ? 1 : wordsPerPage;
                // The current page's text and start offset are cached on the fragment; without a
                // page index the text stays empty.
                int currentPage = reader.pager.getCurrentItem();
                String pageText = "";
                BookData book;
                if ((book = reader.pagerAdapter.book) != null) {
                    ChapterPageIndex index = book.index;

                    if (index != null)
                        pageText = index.getPageText(currentPage).toString();
                }
                reader.currentPageText = pageText;

                reader.pageOffset = reader.pagerAdapter.pageStartOffset(currentPage);
            }
            else {
                // loaded is cleared by repaginate, so this rebinding runs once per reload.
                if (!pager.loaded) {
                    pager.loaded = true;

                    ReaderHolder rh = pager.readerHolder;
                    rh.reader.pager.setEnabled(true);
                    // After a repaginate the adapter is set again so the pager rebuilds its pages
                    // from the new pagination, and then it jumps to the page holding the saved
                    // offset.
                    rh.reader.pager.setAdapter(rh.reader.pagerAdapter);
                    rh.reader.pagerAdapter.currentPosition = rh.reader.bookIndex;
                    int pageIndex = rh.reader.pagerAdapter.pageIndexForOffset(rh.reader.bookIndex);
                    rh.reader.pager.setCurrentItem(pageIndex, false);
                    // The stats session is restarted as on first load, because page counts change
                    // with the new layout.
                    ReadingStatsTracker tracker = ReadingStatsTracker.get(rh.reader.getContext());
                    int bookId = rh.reader.bookId;
                    int pendingPage = rh.reader.pendingPage;
                    int bookIndex = rh.reader.bookIndex;
                    int wordsPerPage = rh.reader.fileInfo.wordPerPage;
                    int wordsPerMinute = rh.reader.fileInfo.wordsPerMinute;
                    tracker.reset();

                    tracker.startSession(bookId, pendingPage, bookIndex);
                    tracker.wordsPerMinute = wordsPerMinute;
                    tracker.wordsPerPage = (wordsPerPage == 0) ? 1 : wordsPerPage;

                    ReaderFragment fragment = rh.reader;
                    int currentPage = fragment.pager.getCurrentItem();
                    String pageText = "";
                    BookData book;
                    if ((book = fragment.pagerAdapter.book) != null) {
                        ChapterPageIndex index = book.index;

                        if (index != null) pageText = index.getPageText(currentPage).toString();
                    }
                    fragment.currentPageText = pageText;

                    fragment.pageOffset = fragment.pagerAdapter.pageStartOffset(currentPage);
                }
            }

            // Placeholder pages whose chapter is paged now are bound and laid out.
            for (int i = 0; i < pager.fragments.size(); i++) {
                ReaderPageFragment page = (ReaderPageFragment) pager.fragments.valueAt(i);
                // A page is a placeholder when its position is -1; it is bound only once the index
                // has non-empty text at its pager key, so pages of chapters not yet paged stay
                // blank. initViews runs only when the page already has its views.
                if (page.position == -1 && pager.book.index.getPageText(pager.fragments.keyAt(i)).length() > 0) {
                    pager.bindPageFragment(pager.fragments.keyAt(i), page);
                    if (page.textView != null) page.initViews();
                }
            }

            // A null chapter means pagination is not complete, so loader 200 is restarted to page
            // more and the method returns. The enabling and start-chapter steps below therefore
            // wait for a result in which every chapter is set. requireNonNull throws if loader 200
            // is not registered.
            PagedChapter[] chapters = pager.book.index.chapters;
            for (PagedChapter chapter : chapters) {
                if (chapter == null) {
                    Loader cLoader = Objects.requireNonNull(pager.loaderManager.getLoader(200));
                    cLoader.startLoading();
                    return;
                }
            }

            ReaderHolder rh = pager.readerHolder;
            if (rh != null) {
                rh.reader.pageSlider.setEnabled(true);
                rh.reader.readerProgress.setLoading(false);
                ReaderFragment reader;
                // pendingSave is set here and never cleared in this code, so the final setup runs
                // once for each reader fragment.
                if (!(reader = rh.reader).pendingSave) {
                    reader.pendingSave = true;

                    // Only when the fragment is attached and the saved position is 0 or less does
                    // the reader move to the book's start chapter.
                    if (reader.getActivity() != null && reader.bookIndex <= 0) {
                        IxtaraFileInfo info;
                        // When there is no book info, the start chapter is 0, which keeps the
                        // first chapter's start.
                        int startChapter = (info = reader.bookInfo) != null ? info.startChapter : 0;
                        ReaderPagerAdapter adapter = reader.pagerAdapter;

                        Chapter[] toc = adapter.book.toc;
                        // This needs at least one toc entry; toc[0] is read without a length
                        // check.
                        int newBookIndex = toc[0].startOffset;
                        // Index 0 is never matched, so a start chapter of 0 or 1 leaves
                        // newBookIndex at the first chapter's start; a start chapter of 3 selects
                        // toc[2].
                        for (int i = 1; i < toc.length; i++) {
                            if (i == (startChapter - 1)) {
                                newBookIndex = toc[i].startOffset;
                                break;
                            }
                        }

                        // The first chapter's start is stored when no chapter matched.
                        reader.bookIndex = newBookIndex;
                        adapter.currentPosition = newBookIndex;
                        reader.pager.setCurrentItem(adapter.pageIndexForOffset(newBookIndex), false);
                    }

                    // The progress bar and slider are redrawn here because bookIndex may just have
                    // moved to the start chapter.
                    ReaderFragment fragment = rh.reader;
                    boolean justified = ReaderSettings.getInstance(fragment.getContext()).justified;
                    fragment.readerProgress.setChapters(fragment.pagerAdapter.book.toc);
                    fragment.readerProgress.setBookLength(fragment.pagerAdapter.book.info.length);
                    fragment.readerProgress.setPosition(fragment.bookIndex);
                    fragment.readerProgress.setColors(fragment.colorTheme);
                    fragment.readerProgress.setJustified(justified);
                    fragment.readerProgress.invalidate();
                    // This uses the same inverted slider formula as on first load, now with the
                    // final bookIndex.
                    fragment.pageSlider.setProgress(fragment.pageSlider.getMax() - Math.round((fragment.bookIndex / (float) fragment.fileInfo.length ) * 100));
                    fragment.pageSlider.invalidate();
                    rh.reader.showPlayerIfSynced();
                }
            }
        }
        else
        {
            ReaderHolder rh = pager.readerHolder;
            // The toast is shown before finish, and both are skipped when the fragment is no
            // longer attached.
            if (rh.reader.getActivity() != null) {
                Toast.makeText(rh.reader.getActivity(), rh.reader.getString(R.string.unable_to_load_book), Toast.LENGTH_SHORT).show();
                rh.reader.getActivity().finish();
            }
        }
    }

    @Override
    public final void onLoaderReset(Loader loader) {

    }
}
