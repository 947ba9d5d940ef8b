/*
 * Makes a URLSpan linking to the given url; SpanBuilder builds one per type 101 run.
 */
package app.spans;

import android.text.style.URLSpan;

public final class UrlSpanTemplate extends SpanTemplate {
    public final String url;

    public UrlSpanTemplate(String url) {

        this.url = url;
    }

    @Override
    public Object createSpan() {
        return new URLSpan(url);
    }

}
