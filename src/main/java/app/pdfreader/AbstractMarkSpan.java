/*
 * Background-colour span that also carries a NotesAndMarks record. The record may be null for a
 * fresh selection, as onRelease handles.
 */
package app.pdfreader;

import android.text.style.BackgroundColorSpan;

import co.ixtara.reader.api.NotesAndMarks;

public abstract class AbstractMarkSpan extends BackgroundColorSpan {
    public final NotesAndMarks marks;

    public AbstractMarkSpan(int backgroundColor, NotesAndMarks marks) {
        super(backgroundColor);
        this.marks = marks;
    }
}
