package app.reader;

import android.util.SparseArray;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.pdfreader.ReaderFragment;

import co.ixtara.reader.api.Font;
import co.ixtara.reader.api.ReaderColors;

/**
 * What the reader's pages are styled and measured with, and the page fragments built so far by
 * pager position, so style changes can reach them.
 */
public abstract class BasePagerAdapter extends FragmentStateAdapter {
    /** The view pages are measured with. */
    public TextView textView;
    /** The font; it gives the line spacing multipliers too. */
    public Font font = Font.DEFAULT;
    /** 0, 1 or 2: an index into the font's line spacing multipliers. */
    public int lineSpacingIndex = 1;
    public int textSize = 14;
    public boolean justified;
    /**
     * Light colours until the host sets others.
     */
    public ReaderColors colors = ReaderColors.LIGHT;
    /**
     * Keyed by pager position, so a style change can walk it and update each page already built.
     */
    public final SparseArray<Fragment> fragments = new SparseArray<>();
    /** The reader screen that the pages belong to. */
    public ReaderFragment host;

    public BasePagerAdapter(FragmentActivity activity) {
        super(activity);
    }
}
