/*
 * Handles page events from the PDF page view for its PdfReaderFragment. A page change updates the
 * reader's page counter when a scroll is pending and drops a text selection left on another page.
 * A tap on the document toggles the reader chrome.
 */
package app.pdfreader;

import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.paged.PageSelection;
import app.paged.PagedView;
import app.reader.ui.ChromeVisibilityListener;
import app.reader.ui.ReaderChrome;

public final class PageViewListener extends PagedView {

    public final PdfReaderFragment owner;

    public PageViewListener(PdfReaderFragment owner, FragmentActivity activity) {
        super(activity);
        this.owner = owner;
    }

    @Override
    public void onPageChanged(int pageNumber) {
        if (owner.document == null) {
            return;
        }

        Log.i("t", String.format("%d / %d", pageNumber + 1, owner.document.pageCount));

        if (owner.pendingScroll) {
            // Pages are counted from the end and from 1. With 10 pages, page 0 reports 10 and page
            // 9 reports 1.
            PdfReaderFragment.setCurrentPage(
                    owner, owner.document.pageCount - pageNumber);
        }

        PageSelection sel = PageSelection.current;
        // The shared PageSelection is cleared and the page reset only when the selection belongs
        // to a different page.
        if (sel != null && sel.page != pageNumber) {
            PageSelection.current = null;
            super.resetPage();
        }
    }

    @Override
    public void onTapMainDocArea() {
        Log.i("t", "MuPDFReaderView onTapMainDocArea");

        ReaderChrome chrome = owner.readerChrome;
        if (chrome != null) {
            if (chrome.visible) {
                chrome.hide();
            } else {
                chrome.actionBar.show();
                chrome.view.setVisibility(View.VISIBLE);
                // Cancels any scheduled hide, so that pending task cannot close the chrome just
                // shown.
                chrome.handler.removeCallbacks(chrome.hideTask);
                ChromeVisibilityListener listener = chrome.listener;
                if (listener != null) {
                    listener.onVisibilityChanged(true);
                } else {
                    Log.e("c", "show: mListener null");
                }
                // Clears the window flags in mask 768 before recording the chrome as visible.
                chrome.activity.getWindow().setFlags(0, 768);
                chrome.visible = true;
            }
        }
    }

    @Override
    public void onDocMotion() {
        Log.i("t", "MuPDFReaderView onDocMotion");
    }
}
