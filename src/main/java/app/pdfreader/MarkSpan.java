/*
 * Span for a saved mark, which the long-press handler reads to re-edit an existing mark.
 */
package app.pdfreader;

import co.ixtara.reader.api.NotesAndMarks;

public final class MarkSpan extends AbstractMarkSpan {
    public MarkSpan(int backgroundColor, NotesAndMarks notesAndMarks) {
        super(backgroundColor, notesAndMarks);
    }
}
