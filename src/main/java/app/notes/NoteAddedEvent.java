/*
 * Immutable event wrapping the one NotesAndMarks passed in at construction.
 */
package app.notes;

import co.ixtara.reader.api.NotesAndMarks;

public final class NoteAddedEvent {
    public final NotesAndMarks note;

    public NoteAddedEvent(NotesAndMarks note) {
        this.note = note;
    }
}
