package app.reader;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.pdfreader.NotesFragment;
import app.pdfreader.TocFragment;

import co.ixtara.reader.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * TabsActivity's two pages: 0 is the notes and bookmarks list, 1 the table of contents. Both read
 * the book at bookPath.
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {
    public final Context context;
    public final String bookPath;
    public final boolean isMiniPlayerVisible;
    public final List notesAndMarks;

    public TabsPagerAdapter(FragmentManager fragmentManager, Context context, String bookPath,
                            boolean isMiniPlayerVisible, List notesAndMarks) {
        // Only the tab on screen is resumed; the other stays started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
        this.bookPath = bookPath;
        this.isMiniPlayerVisible = isMiniPlayerVisible;
        this.notesAndMarks = notesAndMarks;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles follow the same order as getItem: 0 is notes, 1 is contents.
        return context.getString(position == 0 ? R.string.notes_and_marks : R.string.contents);
    }

    @Override
    public Fragment getItem(int position) {
        // The bundle gets a copy of the list, so later changes to notesAndMarks do not reach the
        // fragment.
        if (position == 0) {
            NotesFragment notes = new NotesFragment();
            Bundle args = new Bundle();
            args.putString("path", bookPath);
            // A null list stays null, so the notes page shows its empty hint.
            args.putSerializable("notes", notesAndMarks == null ? null : (Serializable) new ArrayList(notesAndMarks));
            notes.setArguments(args);
            return notes;
        }
        // With the mini player shown (the "player" extra) only chapters with audio are listed.
        TocFragment toc = new TocFragment();
        // These are set as fields, not arguments.
        toc.filePath = bookPath;
        toc.audioOnly = isMiniPlayerVisible;
        return toc;
    }
}
