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
 * the book at bookKey, which is the book's path.
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {
    public final Context context;
    public final String bookKey;
    public final boolean isMiniPlayerVisible;
    public final List tabList;

    public TabsPagerAdapter(FragmentManager fragmentManager, Context context, String bookKey,
                            boolean isMiniPlayerVisible, List tabList) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
        this.bookKey = bookKey;
        this.isMiniPlayerVisible = isMiniPlayerVisible;
        this.tabList = tabList;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(position == 0 ? R.string.notes_and_marks : R.string.contents);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            NotesFragment notes = new NotesFragment();
            Bundle args = new Bundle();
            args.putString("path", bookKey);
            // A null list stays null, so the notes page shows its empty hint.
            args.putSerializable("notes", tabList == null ? null : (Serializable) new ArrayList(tabList));
            notes.setArguments(args);
            return notes;
        }
        // With the mini player shown (the "player" extra) only chapters with audio are listed.
        TocFragment toc = new TocFragment();
        toc.filePath = bookKey;
        toc.audioOnly = isMiniPlayerVisible;
        return toc;
    }
}
