/*
 * Validates and starts searches for a SearchResultsFragment: a query too short after normalization
 * shows a toast and clears the box, otherwise the query is stored on the fragment, its progress
 * bar turns indeterminate and a SearchLoadTask runs. Typing alone triggers nothing.
 */
package app.pdfreader;

import android.view.View;
import android.widget.SearchView;
import android.widget.Toast;

import co.ixtara.reader.R;

import player.QueryNormalizer;

/**
 * Class for handling search actions
 *
 */
public final class SearchQueryListener implements SearchView.OnQueryTextListener {
    public final SearchResultsFragment fragment;

    public SearchQueryListener(SearchResultsFragment inFragment) {
        fragment = inFragment;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The length check applies to the normalized form and needs at least 3 characters, while
        // the fragment keeps the unnormalized query.
        if (QueryNormalizer.normalize(6, query).length() < 3) {
            Toast.makeText(fragment.getContext(), fragment.getString(R.string.short_query), Toast.LENGTH_SHORT).show();
            fragment.searchView.setQuery("", false);
            return false;
        }
        fragment.query = query;
        fragment.progressBar.setProgress(0);
        fragment.progressBar.setIndeterminate(true);
        fragment.progressBar.setVisibility(View.VISIBLE);

        new SearchLoadTask(fragment).execute();

        fragment.searchView.clearFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }
}
