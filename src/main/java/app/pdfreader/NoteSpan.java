/*
 * Span for the selection in progress, which the release handler converts into a MarkSpan.
 */
package app.pdfreader;

import co.ixtara.reader.api.NotesAndMarks;

public final class NoteSpan extends AbstractMarkSpan {
    public NoteSpan(int backgroundColor, NotesAndMarks notesAndMarks) {
        super(backgroundColor, notesAndMarks);
    }
}
