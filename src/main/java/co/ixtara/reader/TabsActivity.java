/*
 * Sets up a tab pager screen. onCreate tints the toolbar's up arrow and reads the "type" and
 * "player" intent extras. It then binds a TabsPagerAdapter to the ViewPager, passing it the
 * fragment manager, the book path, the mini-player flag and the tab list. The title and the
 * selected page depend on values read at creation time, and picking any options item closes the
 * screen.
 */
package co.ixtara.reader;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.reader.TabsPagerAdapter;

import java.util.List;

/**
 * Hosts a ViewPager of tabs whose title, book path and tab list come from static fields, which must
 * be set before the activity starts.
 */
public class TabsActivity extends FragmentActivity {
    /**
     * The static fields outlive any single activity instance in the process. A later launch that
     * skips the setters reuses whatever the previous caller stored.
     */
    private static String title;
    private static String bookPath;
    private static List tabList;

    public static void setTabTitle(String title) {
        TabsActivity.title = title;
    }

    public static void setBookPath(String bookPath) {
        TabsActivity.bookPath = bookPath;
    }

    public static void setTabList(List tabList) {
        TabsActivity.tabList = tabList;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tabs_layout);
        // Find the toolbar view inside the activity layout
        Toolbar toolbar = findViewById(R.id.toolbar);

        Drawable upArrow = ResourcesCompat.getDrawable(getResources(),
                R.drawable.ic_arrow_forward, null);
        if (upArrow != null) {
            upArrow.setColorFilter(ResourcesCompat.getColor(getResources(),
                    R.color.med_grey, null), PorterDuff.Mode.SRC_ATOP);
        }
        toolbar.setNavigationIcon(upArrow);
        toolbar.setNavigationOnClickListener((e) -> onBackPressed());

        boolean isMiniPlayerVisible = false;
        int type = 0;
        // With no extras at all, type stays 0 and the player flag stays false. With extras but no
        // "type" key, type becomes -1.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            type = extras.getInt("type", -1);
            isMiniPlayerVisible = extras.getBoolean("player", false);
        }

        setTitle(title);
        ViewPager viewPager = findViewById(R.id.pager);
        TabsPagerAdapter mTabsPagerAdapter = new TabsPagerAdapter(
            getSupportFragmentManager(), this, bookPath, isMiniPlayerVisible, tabList
        );
        viewPager.setAdapter(mTabsPagerAdapter);

        // Any type other than 222 selects the second page (index 1). That includes 0 when there
        // are no extras and -1 when the key is missing. Only 222 leaves the pager on page 0.
        if (type != 222) {
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    protected final void onStop() {
        super.onStop();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, not only home, finishes the activity before the superclass handles the
        // selection.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
