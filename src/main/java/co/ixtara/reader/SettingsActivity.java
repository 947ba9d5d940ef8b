/*
 * Builds the reader settings screen. After inflating the layout, it tints an arrow drawable grey
 * and sets it as the toolbar's navigation icon, which acts like the back button. It then puts a
 * ReaderSettingsFragment into the fragment container, unless a fragment is already there.
 */
package co.ixtara.reader;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.pdfreader.ReaderSettingsFragment;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Drawable upArrow = ResourcesCompat.getDrawable(getResources(),
            R.drawable.ic_arrow_forward, null);
        if (upArrow != null) {
            // SRC_ATOP paints med_grey only over the arrow's own pixels, so the icon keeps its
            // shape. The null check covers getDrawable returning no drawable.
            upArrow.setColorFilter(ResourcesCompat.getColor(getResources(),
                R.color.med_grey, null), PorterDuff.Mode.SRC_ATOP);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(upArrow);
        toolbar.setNavigationOnClickListener((e) -> onBackPressed());

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragmentContainer);
        // A fragment already in the container, such as the ReaderSettingsFragment restored after
        // recreation, is left in place and nothing is added.
        if (fragment != null) {
            return;
        }
        fragment = new ReaderSettingsFragment();
        // commit() only schedules the transaction, so the fragment is attached after onCreate
        // returns, not during this call.
        fragmentManager.beginTransaction()
            .add(R.id.fragmentContainer, fragment, fragment.getTag())
            .commit();
    }
}
