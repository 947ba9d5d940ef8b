/*
 * Fills the table-of-contents list with one row per chapter, showing its title and, when the book
 * has page breaks, the page the chapter begins on. The constructor reads the page breaks once from
 * the book at path, and getView scans them each time it binds a row. The same class also serves as
 * app.reader.state.ChapterListAdapter.
 */
package app.reader;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.book.Chapter;
import app.reader.index.ZipBookReader;

import co.ixtara.reader.R;
import co.ixtara.reader.api.Font;
import co.ixtara.reader.api.IxtaraFileInfo;

/**
 * The table of contents' rows: each chapter's title and the page it starts on, taken from the
 * book's page breaks (the first page whose end is not before the chapter's offset). Without page
 * breaks the page line stays empty.
 */
public class ChapterListAdapter extends BaseAdapter implements app.reader.state.ChapterListAdapter {
    public final FragmentActivity activity;
    public final Chapter[] chapters;
    public final IxtaraFileInfo fileInfo;
    public final String path;
    public final int[] pageOffsets;

    public ChapterListAdapter(FragmentActivity activity, Chapter[] chapters, IxtaraFileInfo fileInfo, String path) {
        this.activity = activity;
        this.chapters = chapters;
        this.fileInfo = fileInfo;
        this.path = path;
        // This is read once per adapter. When it is null, every row's page line stays empty.
        this.pageOffsets = ZipBookReader.readPageNumbers(path);
    }

    @Override
    public int getCount() {
        return chapters.length;
    }

    @Override
    public Object getItem(int position) {
        return chapters[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row from the list is reused; only new rows are inflated.
        if (row == null) {
            row = LayoutInflater.from(activity).inflate(R.layout.list_item_two_lines, parent, false);
        }
        Chapter chapter = chapters[position];
        TextView title = row.findViewById(R.id.item_title);
        title.setText(chapter.title);
        // Arabic books get the default font's main typeface, and all other books its English one.
        title.setTypeface(fileInfo.isArabic ? Font.DEFAULT.getTypeface() : Font.DEFAULT.getEnTypeface());
        // This is reset on every bind, so a recycled row never keeps the previous chapter's page.
        String page = "";
        if (pageOffsets != null) {
            // The scan stops at the first page end at or past the chapter's start. For example,
            // ends [35, 54] and start 36 give page 2. A chapter starting after every end gets no
            // page line.
            for (int i = 0; i < pageOffsets.length; i++) {
                if (chapter.startOffset <= pageOffsets[i]) {
                    page = activity.getString(R.string.page) + " " + (i + 1);
                    break;
                }
            }
        }
        ((TextView) row.findViewById(R.id.item_detail)).setText(page);
        return row;
    }
}
