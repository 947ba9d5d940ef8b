package pdf;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Stand-in for the outside PDF viewer library's page adapter (MuPDF's PageAdapter), which renders
 * the pages. This one has no renderer: the view for page index i is a plain white page showing
 * "p / pageCount", p being the page the reader takes it for (the reader's pager runs from the last
 * page to the first: page p is index pageCount - p).
 */
public class PageAdapter extends BaseAdapter {
    private final Context context;
    private final PdfDocument document;

    public PageAdapter(Context context, PdfDocument document) {
        this.context = context;
        this.document = document;
    }

    @Override
    public int getCount() {
        return document.pageCount;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView page = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        page.setBackgroundColor(Color.WHITE);
        page.setTextColor(Color.BLACK);
        page.setGravity(Gravity.CENTER);
        page.setText((document.pageCount - position) + " / " + document.pageCount);
        return page;
    }
}
