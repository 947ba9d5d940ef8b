/*
 * Builds the flat list of items once, in the constructor: notes are grouped by type in the fixed
 * order of SECTION_TYPES, and a synthetic header entry goes before each group that has entries.
 * The list then serves two row types. Headers are pinned by PinnedSectionListView. Entries show
 * their text and a detail line made of the enclosing chapter's title from the book's table of
 * contents and the start position as a percentage of bookLength.
 */
package app.reader;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.book.Chapter;
import app.reader.index.ZipBookReader;

import co.ixtara.reader.R;
import co.ixtara.reader.api.Font;
import co.ixtara.reader.api.NotesAndMarks;

import de.halfbit.pinnedsection.PinnedSectionListView.PinnedSectionListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The notes list: bookmarks, then highlights, then notes, each group under a header row of type
 * NotesAndMarks.TYPE_VIEW_PINNED that PinnedSectionListView keeps on top. Rows show the entry's
 * text, its chapter and how far into the book (of bookLength) it starts.
 */
public class NotesAdapter extends BaseAdapter implements PinnedSectionListAdapter {
    /**
     * This sets the order of the sections; SECTION_TITLES must stay index-aligned with it.
     */
    private static final int[] SECTION_TYPES = {NotesAndMarks.TYPE_BOOKMARK,
            NotesAndMarks.TYPE_HIGHLIGHT, NotesAndMarks.TYPE_NOTE};
    private static final int[] SECTION_TITLES = {R.string.notes_section_bookmarks,
            R.string.notes_section_highlights, R.string.notes_section_notes};

    public final Activity activity;
    public final List items = new ArrayList();
    public final int bookLength;
    public final String path;
    public final Chapter[] chapters;

    public NotesAdapter(Activity activity, List notes, int bookLength, String path) {
        this.activity = activity;
        this.bookLength = bookLength;
        this.path = path;
        // This may be null; chapterAt then finds no chapter for any entry.
        this.chapters = ZipBookReader.readToc(path);
        // Each section type makes one pass over all notes, so entries keep their input order
        // within a section. A note whose type is not in SECTION_TYPES is never added. A section
        // with no entries gets no header.
        for (int i = 0; i < SECTION_TYPES.length; i++) {
            boolean headerAdded = false;
            for (Object note : notes) {
                NotesAndMarks mark = (NotesAndMarks) note;
                if (mark.getType() != SECTION_TYPES[i]) {
                    continue;
                }
                if (!headerAdded) {
                    // The header is itself a NotesAndMarks of type TYPE_VIEW_PINNED, with the
                    // section title as its text and both offsets copied from the section's first
                    // entry.
                    items.add(new NotesAndMarks(mark.getFromOffset(), mark.getFromOffset(),
                            NotesAndMarks.TYPE_VIEW_PINNED, activity.getString(SECTION_TITLES[i]), 0, 0));
                    headerAdded = true;
                }
                items.add(mark);
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Headers and entries inflate different layouts, so the list recycles each type
        // separately.
        return 2;
    }

    /** 1 for a section header, 0 for an entry. */
    @Override
    public int getItemViewType(int position) {
        return ((NotesAndMarks) items.get(position)).getType() == NotesAndMarks.TYPE_VIEW_PINNED ? 1 : 0;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        return viewType == 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NotesAndMarks mark = (NotesAndMarks) items.get(position);
        boolean header = getItemViewType(position) == 1;
        View row = convertView;
        // Views are recycled by type, so a given convertView already has the layout for this row's
        // type.
        if (row == null) {
            row = LayoutInflater.from(activity).inflate(
                    header ? R.layout.list_item_section : R.layout.list_item_two_lines, parent, false);
        }
        if (header) {
            ((TextView) row.findViewById(R.id.section_title)).setText(mark.getDisplayText());
            return row;
        }
        TextView title = row.findViewById(R.id.item_title);
        title.setText(mark.getDisplayText());
        title.setTypeface(Font.DEFAULT.getTypeface());
        // This is reset on every bind, so a recycled row keeps no stale detail.
        String detail = "";
        Chapter chapter = chapterAt(mark.getFromOffset());
        if (chapter != null) {
            detail = chapter.title + " - ";
        }
        if (bookLength > 0) {
            // The multiplication is done in long to avoid int overflow; for example, offset 1500
            // in a book of 6000 gives 25%. When bookLength is 0 or less, the percentage is left
            // out, which avoids dividing by zero.
            detail += (int) (mark.getFromOffset() * 100L / bookLength) + "%";
        }
        ((TextView) row.findViewById(R.id.item_detail)).setText(detail);
        return row;
    }

    /** The last chapter that starts at or before offset, or null without a table of contents. */
    private Chapter chapterAt(int offset) {
        // Scans the whole array and keeps the last chapter, in array order, whose start is at or
        // before offset. When chapters are sorted by start, that is the enclosing chapter. An
        // offset before every chapter gives null.
        Chapter found = null;
        if (chapters != null) {
            for (Chapter chapter : chapters) {
                if (chapter.startOffset <= offset) {
                    found = chapter;
                }
            }
        }
        return found;
    }
}
