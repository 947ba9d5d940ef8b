/*
 * Lists a book's notes and marks and returns the one tapped to the calling activity. The book path
 * and note list come from the fragment arguments in onCreate. onCreateView builds a NotesAdapter
 * over them inside a pinned-section list view. A tap on a non-header item finishes the activity
 * with that item's start offset as its result.
 */
package app.pdfreader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import app.reader.NotesAdapter;
import app.reader.index.ZipBookReader;

import co.ixtara.reader.R;
import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.widgets.PinnedSectionListView;

import java.util.ArrayList;
import java.util.List;

public class NotesFragment extends Fragment {

    public String path;
    /**
     * Raw list read from the serializable "notes" argument. It stays null when the argument is
     * missing, until onCreateView replaces it with an empty list.
     */
    public List notes;

    public NotesFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            path = getArguments().getString("path");
            notes = (List) getArguments().getSerializable("notes");
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater layoutInflater,
            ViewGroup viewGroup,
            Bundle savedInstanceState
    ) {
        View v = layoutInflater.inflate(
                R.layout.fragment_note_bookmarks, viewGroup, false
        );

        TextView emptyView = v.findViewById(R.id.empty_hint);

        // Only a missing notes argument shows the empty hint, so a list that was passed in keeps
        // the hint hidden even when it has no items.
        if (notes != null) {
            emptyView.setVisibility(View.GONE);
        } else {
            notes = new ArrayList();
            emptyView.setVisibility(View.VISIBLE);
        }

        // Besides the activity and notes, the adapter gets the length of the array
        // ZipBookReader.readBookInfo returns for the path, and the path itself.
        NotesAdapter adapter = new NotesAdapter(
                getActivity(),
                notes,
                ZipBookReader.readBookInfo(path).length,
                path
        );

        PinnedSectionListView notesList = v.findViewById(R.id.notes_list);
        notesList.setAdapter(adapter);
        notesList.refreshPinnedSection();

        notesList.setOnItemClickListener(
                (parent, view, position, id) ->
                        onNoteClick(adapter, parent, view, position, id)
        );
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops loader id 1, which belongs to this fragment, when its view is destroyed.
        LoaderManager.getInstance(this).destroyLoader(1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button closes the whole activity, and super still receives the item afterwards.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return super.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void onNoteClick(
            final NotesAdapter adapter,
            AdapterView<?> adapterView,
            View view,
            int position,
            long l
    ) {
        NotesAndMarks mark = (NotesAndMarks) adapter.items.get(position);

        // Pinned section headers are skipped, so tapping one does nothing.
        if (mark.getType() != NotesAndMarks.TYPE_VIEW_PINNED) {
            Intent returnIntent = new Intent();

            // With no attached activity there is nothing to return a result to, so the tap is
            // dropped.
            if (getActivity() == null) {
                return;
            }

            // The offset is the tapped item's: adapter.items also holds the section headers, so
            // its positions differ from those of notes.
            returnIntent.putExtra(
                    "gotoPosition",
                    (long) (
                            mark
                                    .getFromOffset()
                    )
            );

            // The caller receives RESULT_OK, with the offset stored under "gotoPosition" as a
            // long.
            getActivity().setResult(Activity.RESULT_OK, returnIntent);
            getActivity().finish();
        }
    }
}
