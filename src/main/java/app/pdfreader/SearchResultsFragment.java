/*
 * Search screen for a book: a search view drives queries, background tasks fill the results list,
 * and tapping a result returns its start offset to the calling activity. startSearch clears the
 * shared results and launches a SnippetLoadTask, whose handle is kept so that onStop can cancel
 * it. If initialQuery is set before the view is created, a SearchLoadTask starts at once behind an
 * indeterminate progress bar.
 */
package app.pdfreader;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import app.book.Chapter;

import co.ixtara.reader.R;
import co.ixtara.reader.api.IxtaraFileInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SearchResultsFragment extends ListFragment {
    public static int instanceCount;
    public final ArrayList titles;
    public SearchResultAdapter adapter;
    public Chapter[] chapters;
    public String initialQuery;
    public AsyncTask searchTask;
    public TextView emptyView;
    public final LinkedList results;
    public String query;
    public ProgressBar progressBar;
    public SearchView searchView;
    public IxtaraFileInfo bookInfo;
    public String lastQuery;
    public final ArrayList locations;
    public String filePath;
    public String password;
    public final ArrayList<String> queryWords = new ArrayList<>();
    public final ArrayList<String> matchedWords = new ArrayList<>();

    public SearchResultsFragment() {
        this.results = new LinkedList();
        this.titles = new ArrayList();
        this.locations = new ArrayList();
    }

    /**
     * Clearing first drops the previous query's matches before the new task adds any. searchTask
     * holds only the latest task started here, so that is the one onStop cancels.
     */
    public static void startSearch(SearchResultsFragment fragment, List matches) {
        fragment.results.clear();
        fragment.searchTask = new SnippetLoadTask(fragment, matches).execute();
    }

    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle bundle) {
        View root = layoutInflater.inflate(R.layout.fragment_search_results, parent, false);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar supportActionBar = activity.getSupportActionBar();
        if (supportActionBar != null) {
            // The options menu is enabled only when an action bar exists, which is what lets
            // onOptionsItemSelected see the home item.
            setHasOptionsMenu(true);
            supportActionBar.setDisplayShowTitleEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_forward);
        }
        this.searchView = root.findViewById(R.id.search_bar);
        this.searchView.requestFocus();
        // Shown expanded at once, not as an icon.
        this.searchView.setIconified(false);
        this.adapter = new SearchResultAdapter(activity, this.results);
        setListAdapter(this.adapter);
        this.emptyView = root.findViewById(R.id.empty_hint);
        this.progressBar = root.findViewById(R.id.searchProgress);
        this.progressBar.setVisibility(View.GONE);
        this.searchView.setOnQueryTextListener(new SearchQueryListener(this));
        // A null or empty initial query starts nothing, and the progress bar stays hidden.
        if (this.initialQuery != null && !this.initialQuery.isEmpty()) {
            this.progressBar.setProgress(0);
            this.progressBar.setIndeterminate(true);
            this.progressBar.setVisibility(View.VISIBLE);
            new SearchLoadTask(this).execute();
        }
        return root;
    }

    public final void onStop() {
        super.onStop();
        if (this.searchTask != null) {
            // Cancels with interruption when the screen stops. A null task means startSearch was
            // never called.
            this.searchTask.cancel(true);
        }
    }

    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        // Home finishes the activity without setting a result.
        getActivity().finish();
        return super.onOptionsItemSelected(menuItem);
    }

    public final void onListItemClick(ListView listView, View view, int i, long id) {
        SearchMatch searchMatch = (SearchMatch) this.results.get(i);
        // A null entry or a start of -1 has no position to jump to, so the tap is ignored.
        if (searchMatch == null || searchMatch.start == -1) {
            return;
        }
        Intent intent = new Intent();
        // For example, a match with start 1200 finishes with RESULT_OK and search_result_selected
        // set to 1200.
        intent.putExtra("search_result_selected", searchMatch.start);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }
}
