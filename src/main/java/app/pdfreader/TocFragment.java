/*
 * Lists a book's chapters and, on a tap, finishes the activity with that chapter's start offset as
 * gotoPosition. onCreateView reads the table of contents and book info from filePath, so filePath
 * and audioOnly must be set before the view is created. In audio-only mode only chapters with a
 * non-empty audioUrl are shown, each storing its index in the full array, and onListItemClick maps
 * the tapped row back through that index.
 */
package app.pdfreader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import app.book.Chapter;
import app.reader.ChapterListAdapter;
import app.reader.index.ZipBookReader;

import co.ixtara.reader.R;
import co.ixtara.reader.api.Font;
import co.ixtara.reader.api.IxtaraFileInfo;

import java.util.ArrayList;
import java.util.Collections;

public class TocFragment extends ListFragment {
    public Chapter[] entries;
    public ArrayList audioEntries;
    public IxtaraFileInfo fileInfo;
    public String filePath;
    public boolean audioOnly;

    public TocFragment() {
    }

    public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        View root = inflater.inflate(R.layout.fragment_table_of_content, parent, false);
        this.entries = ZipBookReader.readToc(filePath);
        this.fileInfo = ZipBookReader.readBookInfo(filePath);
        // With no chapters there is nothing to list, so the activity closes straight away.
        if (this.entries == null || this.entries.length == 0) {
            this.requireActivity().finish();
        } else {
            // Copies the chapters into a new array with the same order and length.
            ArrayList list = new ArrayList<>();
            Collections.addAll(list, this.entries);
            this.entries = (Chapter[]) list.toArray(new Chapter[list.size()]);
            ChapterListAdapter adapter;
            if (audioOnly) {
                audioEntries = new ArrayList<>();
                // Keep only chapters with audio, remembering their position in the full list
                for (int i = 0; i < entries.length; i++) {
                    if ((entries[i].audioUrl) != null && (!entries[i].audioUrl.isEmpty())) {
                        entries[i].index = i;
                        audioEntries.add(entries[i]);
                    }
                }
                Chapter[] audioChapters = (Chapter[]) audioEntries.toArray(new Chapter[0]);
                Font.DEFAULT.getTypeface().getStyle();
                adapter = new ChapterListAdapter(getActivity(), audioChapters, fileInfo, filePath);
            } else {
                Font.DEFAULT.getTypeface().getStyle();
                adapter = new ChapterListAdapter(getActivity(), this.entries,
                        this.fileInfo, this.filePath);
            }
            setListAdapter(adapter);

        }
        return root;
    }

    /**
     * In audio-only mode position indexes audioEntries and is mapped back through the stored index.
     */
    public final void onListItemClick(ListView listView, View view, int position, long id) {
        Intent intent = new Intent();
        // If no chapters were loaded, the tap is ignored and no result is set.
        if (entries == null) {
            return;
        }
        if (getActivity() == null) {
            return;
        } else {
            long offset;
            // audioOnly must be the same as when the list was built, or position would index the
            // wrong array.
            if (audioOnly) {
                // For example, if only chapters 2 and 5 have audio, tapping row 1 reads
                // entries[5].startOffset.
                offset = entries[((Chapter) audioEntries.get(position)).index].startOffset;
            } else {
                offset = entries[position].startOffset;
            }
            intent.putExtra("gotoPosition", offset);
        }
        // The result is RESULT_OK, and the intent carries gotoPosition as a long.
        requireActivity().setResult(Activity.RESULT_OK, intent);
        requireActivity().finish();

    }
}
