/*
 * Binds search matches to list rows, with each row showing a match's snippet and location label in
 * the default font. Items are read straight from the LinkedList passed in, so the list shows
 * whatever the owner puts there once the adapter is notified.
 */
package app.pdfreader;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.app.AppCompatActivity;

import co.ixtara.reader.R;
import co.ixtara.reader.api.Font;

import java.util.LinkedList;

public final class SearchResultAdapter extends BaseAdapter {
    public final AppCompatActivity activity;
    /**
     * Used by reference, not copied. Its elements must be SearchMatch objects, or the cast in
     * getView throws ClassCastException.
     */
    public final LinkedList results;

    public SearchResultAdapter(AppCompatActivity activity, LinkedList results) {
        this.activity = activity;
        this.results = results;
    }

    public final int getCount() {
        return this.results.size();
    }

    public final Object getItem(int i) {
        return this.results.get(i);
    }

    /**
     * The row position doubles as the id, so ids do not stay fixed when the list changes.
     */
    public final long getItemId(int i) {
        return i;
    }

    public final View getView(int i, View view, ViewGroup parent) {
        View rowView;
        ResultRowViews resultRowViews;
        SearchMatch searchMatch = (SearchMatch) this.results.get(i);
        // A new row is inflated only when no recycled view is offered; a recycled view reuses its
        // cached holder and skips findViewById.
        if (view == null) {
            rowView = ((LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.search_result_row_list, parent, false);
            resultRowViews = new ResultRowViews();
            resultRowViews.resultText = rowView.findViewById(R.id.search_result);
            resultRowViews.locationText = rowView.findViewById(R.id.search_location);
            rowView.setTag(resultRowViews);
        } else {
            rowView = view;
            resultRowViews = (ResultRowViews) rowView.getTag();
        }
        resultRowViews.resultText.setText(searchMatch.snippet);
        resultRowViews.resultText.setTypeface(Font.DEFAULT.getTypeface());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            resultRowViews.resultText.setEllipsize(null);
        }
        resultRowViews.locationText.setText(searchMatch.label);
        resultRowViews.locationText.setTypeface(Font.DEFAULT.getTypeface());
        return rowView;
    }
}
