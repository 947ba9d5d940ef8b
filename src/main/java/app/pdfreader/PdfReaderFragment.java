/*
 * Shows a book's PDF pages. setupToolbar, called from onCreateView, hands openDocument and
 * onDocumentLoaded to the task runner; openDocument extracts the PDF entry from the book archive
 * into a cache file and opens it, and onDocumentLoaded puts a PageViewListener over a
 * pdf.PageAdapter into pdfFrame. Pages are addressed in reverse, so the pager position for page p
 * is pageCount − p. The per-page notesAndMarks list is shared by the bookmark toggle, the note
 * dialog, the delete dialog and the menu icon, and each change to it is pushed to
 * listener.onSyncNotesAndMarks. setCurrentPage and the TOC result keep currentPage, the slider and
 * the menu in step.
 */
package app.pdfreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import co.ixtara.reader.R;
import co.ixtara.reader.TabsActivity;
import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.api.ReaderListener;

import app.reader.index.ZipBookReader;
import app.reader.ui.ChromeVisibilityListener;
import app.reader.ui.ReaderChrome;
import pdf.PdfDocument;
import player.BookFilePaths;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

public final class PdfReaderFragment extends BaseReaderFragment implements ChromeVisibilityListener {
    public final player.TaskRunner taskRunner = new player.TaskRunner();

    /**
     * Page number in the book's own order; it becomes a pager position as pageCount − currentPage.
     */
    public int currentPage;
    public ReaderListener listener;
    public final int bookId;
    public final String bookPath;
    public PdfDocument document;
    /**
     * Cache file holding the extracted PDF; onDocumentLoaded deletes it once loading ends.
     */
    public File tempFile;

    public PageViewListener pagerView;
    public ReaderChrome readerChrome;
    /**
     * Set after the footer margins are first adjusted in onVisibilityChanged, so they are applied
     * once per fragment instance.
     */
    public boolean marginsApplied = false;
    /**
     * Bookmark and note entries for this book; an entry belongs to a page when getFromOffset()
     * equals that page.
     */
    public List<NotesAndMarks> notesAndMarks;
    public ActivityResultLauncher tocLauncher;
    /**
     * setCurrentPage compares sampleRatio × 100 with the percent progress, so 0.2 ends the sample
     * at 20%.
     */
    public double sampleRatio;
    public SeekBar pageSlider;
    public TextView seekBarText;
    public android.view.View rootView;

    public FrameLayout pdfFrame;
    public android.widget.LinearLayout progressFooter;

    public static int instanceCount;

    public PdfReaderFragment(int bookId, String path) {
        this.bookId = bookId;
        this.bookPath = path;
    }



    /**
     * Shows the title only in landscape and puts up a home arrow, then starts the document load;
     * returns before any loading when the fragment has no activity.
     */
    public void setupToolbar() {
        if (  getActivity() == null   )   return;
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        boolean isLandscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(isLandscape);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_forward);
        }

        // openDocument produces the document and onDocumentLoaded receives it, null included.
        taskRunner.execute(this::openDocument, this::onDocumentLoaded);
    }

    /**
     * Any failure, in extraction or in parsing, is logged and yields null, which onDocumentLoaded
     * treats like an empty document; the time spent on extraction is logged.
     */
    public PdfDocument openDocument() {
        PdfDocument doc = null;
        try {
            // A new uniquely named file in the activity's cache directory receives the extracted
            // entry, so getActivity() must not be null here.
            tempFile = File.createTempFile("cached",".data", getActivity().getCacheDir());
            long startTime = System.currentTimeMillis();
            app.reader.index.ZipBookReader.extractEntry(bookPath,tempFile,"Text/DATA.DATA");
            final long endTime = System.currentTimeMillis();
            Log.i("t","decrypting and unziping took millis: " + (endTime - startTime) );
            doc = new PdfDocument(tempFile.getPath());
            Log.i("t","Loaded PDF with pages = " + doc.pageCount );
        }  catch(Exception e) {
            Log.e("t","Error opening file",e);
        }

        return doc;
    }

    /**
     * Exits early if the fragment is detached, so no view is touched after the fragment is gone.
     * A failed load or a document with zero pages shows the error toast and finishes the
     * activity.
     */
    public void onDocumentLoaded(PdfDocument doc) {
        // The temp file is deleted once the load is over, whatever its result; a PdfDocument has
        // already been built from its path by this point.
        if (tempFile != null) tempFile.delete();
        if (! isAdded()){
            return;
        }
        document = doc;
        if( document != null && document.pageCount > 0 ) {
            if( document == null ) {
                Log.e("t","Error initialzing");
                if(getActivity() != null) getActivity().finish();
            } else {
                // Builds the pager over an adapter for the document's pages and swaps it into
                // pdfFrame, clearing whatever the frame held before.
                pagerView = new PageViewListener(this, getActivity());
                pagerView.setAdapter(new pdf.PageAdapter(getActivity(), document));
                pagerView.scrollToPage(document.pageCount - 1);
                pdfFrame.removeAllViews();
                pdfFrame.addView(pagerView);
                // The last-opened time is reported in whole seconds since the epoch.
                if( listener != null) listener.onUpdateLastOpened(System.currentTimeMillis() / 1000);
                // Reverse mapping: with 10 pages and currentPage 3 the pager goes to position 7,
                // and currentPage 0 maps to 10.
                final int positionToLoad = (document.pageCount - currentPage);
                Log.i("t", "positionToLoad: " + positionToLoad);
                pendingScroll = true;
                pagerView.scrollToPage(positionToLoad);
            }
        } else {
            Context context = getContext();
            String message = getResources().getString(R.string.error);
            // The shared toast in BookFilePaths is cancelled first, so an earlier message is
            // replaced rather than left showing.
            if (BookFilePaths.toast != null) BookFilePaths.toast.cancel();
            (BookFilePaths.toast = Toast.makeText(context, message, Toast.LENGTH_LONG)).show();
            getActivity().finish();
        }
    }


    /**
     * Raised just before each programmatic scrollToPage, after a load or a TOC jump.
     */
    public boolean pendingScroll;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle args) {
        rootView  = inflater.inflate(R.layout.fragment_pdf_reader,container,false);
        setHasOptionsMenu(true);
        // The list handed over by the activity is kept; a new one only when none was given.
        if (notesAndMarks == null) notesAndMarks = new LinkedList<>();
        setRetainInstance(false);
        if( rootView  == null ) {
            return null;
        }
        // Registration happens here, before the fragment is started, as registerForActivityResult
        // requires.
        registerTocLauncher();

        // The views are looked up before setupToolbar starts the load, because onDocumentLoaded
        // writes into pdfFrame.
        pdfFrame  = rootView.findViewById(R.id.pdf_frame);
        progressFooter = rootView.findViewById(R.id.progress_footer);
        seekBarText = rootView.findViewById(R.id.seekBar_text);
        pageSlider = rootView.findViewById(R.id.page_slider);

        setupToolbar();
        return rootView;
    }







    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.pdf_reader_menu,menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)    {
        super.onPrepareOptionsMenu(menu);

        MenuItem bookmark = menu.findItem(R.id.action_toggle_bookmarks);
        int imageResId = R.drawable.ab_bookmark;
        // The icon is filled when any entry of any type exists on the current page, not only a
        // bookmark entry.
        for(NotesAndMarks nb : notesAndMarks){
            if (nb.getFromOffset() == currentPage){
                imageResId = R.drawable.ic_filled_bookmark;
                break;
            }
        }
        bookmark.setIcon(imageResId);
        MenuItem note = menu.findItem(R.id.action_toggle_note);
        note.setIcon(R.drawable.ab_notes);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home reports the last-opened time, returns RESULT_OK and closes the activity.
        if( id == android.R.id.home ) {
            if ( listener != null)    listener.onUpdateLastOpened(System.currentTimeMillis() / 1000);
            if ( getActivity() != null ) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
            return true;
        } else if( id == R.id.action_toggle_bookmarks ) {
            // Bookmark toggle rules: a page with no entry gets an empty bookmark entry; an empty
            // bookmark entry is removed without asking; a bookmark entry that has note text asks
            // for confirmation first.
            boolean removedMark = false;
            boolean pageHasEntry = false;
            NotesAndMarks markToDelete = null;
            // The outer scan only decides whether the page has any entry; the inner ListIterator
            // does the removal, since it allows removal during iteration, and the outer loop
            // breaks right after because its own iterator would fail on the modified list.
            for(NotesAndMarks nb : notesAndMarks){
                if (nb.getFromOffset() == currentPage){
                    pageHasEntry = true;
                    for (ListIterator<NotesAndMarks> it = notesAndMarks.listIterator(); it.hasNext(); ) {
                        NotesAndMarks nb1 = it.next();
                        // Only a bookmark-type entry is considered; if the page holds only other
                        // types, nothing is added or removed, yet the list is still synced below.
                        if (nb1.getFromOffset() == currentPage && nb1.getType() == NotesAndMarks.TYPE_BOOKMARK) {
                            if(nb1.getDisplayText().trim().isEmpty()){
                                it.remove();
                            } else {
                                markToDelete = nb1;
                                removedMark = true;
                            }
                            break;
                        }
                    }
                    // A bookmark with text waits for the dialog; its removal and sync happen in
                    // deleteNotesAndMarks.
                    if( removedMark ){
                        showDeleteDialog(markToDelete);
                    }
                    break;
                }
            }
            if( !pageHasEntry ) {
                notesAndMarks.add(new NotesAndMarks(currentPage, currentPage, NotesAndMarks.TYPE_BOOKMARK, "", 0, 0));
            }
            // Skipped while a confirmation is pending, so nothing is synced before the user
            // answers.
            if( !removedMark ) {
                if ( listener != null) listener.onSyncNotesAndMarks(notesAndMarks);
                if (getActivity() != null) getActivity().invalidateOptionsMenu();
            }
            return true;
        } else if (id == R.id.action_toggle_note ) {
            showNoteDialog();
            return true;
        } else if( id == R.id.action_toc ) {
            // TabsActivity gets the book path and the live notes list through static setters
            // before launch, and the book id travels as the extra "book".
            final Intent localTocIntent = new Intent( getActivity(), TabsActivity.class );
            TabsActivity.setBookPath(bookPath);
            TabsActivity.setTabList(notesAndMarks);
            localTocIntent.putExtra("book",bookId);
            tocLauncher.launch(localTocIntent);
            return true;
        }
        // Reached only by items the branches above did not handle; the hide task is pushed back to
        // 3000 ms from now.
        if( readerChrome != null ) {
            // Call postDelay to reset the timer
            readerChrome.handler.removeCallbacks(readerChrome.hideTask);
            readerChrome.handler.postDelayed(readerChrome.hideTask, 3000);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void attachController() {
        // readerChrome must already be set, or this throws.
        readerChrome.listener = this;
    }



    @Override
    public void onVisibilityChanged(boolean isVisible) {
        if( isVisible ) {
            // The footer margins are fixed once, on the first show.
            if (!marginsApplied) {
                Rect visibleBounds = new Rect();
                if (getActivity() != null)
                    getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleBounds);

                // Margins grow by how far the visible window frame extends past the display
                // metrics; the right margin is added to, while the bottom margin is replaced.
                int deadSpaceRight = visibleBounds.right - getResources().getDisplayMetrics().widthPixels;
                int deadSpaceBottom = visibleBounds.bottom - getResources().getDisplayMetrics().heightPixels - 50;
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) progressFooter.getLayoutParams();
                mlp.bottomMargin = deadSpaceBottom;
                mlp.rightMargin += deadSpaceRight;
                progressFooter.setLayoutParams(mlp);
                marginsApplied = true;
            }
            progressFooter.setVisibility(View.VISIBLE);
        } else {
            // Hiding tolerates a footer that has not been looked up yet.
            if (progressFooter != null) {
                progressFooter.setVisibility(View.INVISIBLE);
            }
        }
    }



    /**
     * Records the page, notifies the listener, moves the slider, ends the sample when needed, then
     * rebuilds the menu so the bookmark icon matches the new page; getActivity() is used without a
     * check, so the fragment must be attached.
     */
    public static void setCurrentPage(PdfReaderFragment pdfReaderFragment, int page){
        Log.i("t", "at page# " + page);
        pdfReaderFragment.currentPage = page;
        if( pdfReaderFragment.listener != null ) pdfReaderFragment.listener.onPositionChanged(page);

        if ( pdfReaderFragment.pageSlider != null  ) {
            // Percent progress is drawn on an inverted slider: page 25 of 100 gives 25, the slider
            // is set to max − 25, and the label shows max minus that, which is 25% again.
            int progress = Math.round(( (float) pdfReaderFragment.currentPage / pdfReaderFragment.document.pageCount ) * 100);
            pdfReaderFragment.pageSlider.setProgress(pdfReaderFragment.pageSlider.getMax() - progress);
            pdfReaderFragment.seekBarText.setText(String.format(Locale.getDefault(), "%s %d%%", pdfReaderFragment.getString(R.string.position), pdfReaderFragment.pageSlider.getMax()
                    - pdfReaderFragment.pageSlider.getProgress()));
            // The sample ends when progress reaches sampleRatio × 100 but is not 100: ratio 0.3
            // with progress 30 fires, progress 100 does not. At exactly 1% the book info is
            // checked, and a sample book fires as well.
            final double progressMax = pdfReaderFragment.sampleRatio * 100;
            if (progress  >=  progressMax && progress != 100) {
                if ( pdfReaderFragment.listener != null )
                    pdfReaderFragment.listener.onSampleEnded();
            } else {
                if( progress == 1 && ZipBookReader.readBookInfo(pdfReaderFragment.bookPath).isSample ){
                    if ( pdfReaderFragment.listener != null )
                        pdfReaderFragment.listener.onSampleEnded();
                }

            }
        }
        pdfReaderFragment.getActivity().invalidateOptionsMenu();
    }


    public void registerTocLauncher() {
         tocLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), activityResult  -> {
            if ( activityResult.getResultCode() == Activity.RESULT_OK ){
                if ( activityResult.getData() != null ) {
                    // The position comes back as a long extra and is narrowed to int; -1, the
                    // default when it is absent, means no jump.
                    int tocPosition = (int) activityResult.getData().getLongExtra("gotoPosition", -1);
                    if (tocPosition != -1) {
                        if (listener != null) {
                            listener.onUpdateLastOpened(System.currentTimeMillis() / 1000);
                            listener.onPositionChanged(tocPosition);
                        }
                        currentPage = tocPosition;
                        // Here the slider is scaled by the book info's length rather than the page
                        // count, and it is left alone when that info is missing or its length is
                        // zero.
                        int bookLength= app.reader.index.ZipBookReader.readBookInfo(bookPath)==null ? 0 : app.reader.index.ZipBookReader.readBookInfo(bookPath).length;
                        if ( bookLength > 0 ) {
                            int progress = Math.round(( (float) tocPosition / bookLength ) * 100);
                             pageSlider.setProgress( pageSlider.getMax() - progress);
                        }

                        // Same reverse mapping as after loading: pageCount − tocPosition.
                        final int positionToLoad = (document.pageCount - tocPosition);
                        Log.i("t", "positionToLoad: " + tocPosition);
                        pendingScroll = true;
                        pagerView.scrollToPage(positionToLoad);
                    }
                }
            }
        });
    }



    /**
     * Pre-fills a five-line editor with the text of the first entry on the current page, of any
     * type, or leaves it empty; OK hands the editor to saveNote and Cancel just closes.
     */
    public void showNoteDialog() {
        String notes = "";
        for (NotesAndMarks nb : notesAndMarks) {
            if (nb.getFromOffset() == currentPage) {
                notes = nb.getDisplayText();
                break;
            }
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.add_note));
        final EditText input = new EditText(getActivity());
        input.setMinLines(5);

        input.setText(notes);
        builder.setView(input);
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> saveNote(input, dialog, which));
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.create().show();
    }

    /**
     * A blank note on a page with no entry is dropped. Otherwise the first entry on the page gets
     * the text, even blank, or a new bookmark entry carrying the text is appended, after which the
     * list is synced and the menu rebuilt.
     */
    public void saveNote(EditText input, DialogInterface dialog, int which) {
        if(input.getText() == null) return ;
        final String text = input.getText().toString();
        boolean currentPageIsInNotesAndMarks = false;
        for (NotesAndMarks nb : notesAndMarks) {
            if (nb.getFromOffset() == currentPage) {
                currentPageIsInNotesAndMarks = true;
                break;
            }
        }
        if (!currentPageIsInNotesAndMarks && text.trim().isEmpty()) {
            return;
        }
        if (currentPageIsInNotesAndMarks) {
            for (NotesAndMarks nb : notesAndMarks) {
                if (nb.getFromOffset() == currentPage) {
                    nb.setDisplayText(text);
                    break;
                }
            }
        } else {
            notesAndMarks.add(new NotesAndMarks(currentPage, currentPage, NotesAndMarks.TYPE_BOOKMARK, text, 0, 0));
        }
        if ( listener != null ) listener.onSyncNotesAndMarks(notesAndMarks);
        if (getActivity() != null) getActivity().invalidateOptionsMenu();

    }

    /**
     * Confirmation for a bookmark that carries note text; OK goes to deleteNotesAndMarks.
     */
    public void showDeleteDialog(final NotesAndMarks notesAndMarksToDelete) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete_note_or_mark);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> deleteNotesAndMarks(notesAndMarksToDelete, dialog, which));
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    public void deleteNotesAndMarks(NotesAndMarks nb, DialogInterface dialog, int which) {
        // List.remove drops the first element equal to nb; the sync, toast and menu refresh follow
        // whether or not anything was removed.
        notesAndMarks.remove(nb);
        if (listener != null) listener.onSyncNotesAndMarks(notesAndMarks);
        FragmentActivity activity = getActivity();
        String message = getString(R.string.toast_note_deleted_successfully);
        if (BookFilePaths.toast != null) BookFilePaths.toast.cancel();
        (BookFilePaths.toast = Toast.makeText(activity, message, Toast.LENGTH_LONG)).show();
        if (getActivity() != null) getActivity().invalidateOptionsMenu();
    }
}
