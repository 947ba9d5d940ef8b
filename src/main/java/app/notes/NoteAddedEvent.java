package app.notes;

import co.ixtara.reader.api.NotesAndMarks;

/**
 * Carries one NotesAndMarks reference, fixed when the event is constructed.
 */
public final class NoteAddedEvent {
    public final NotesAndMarks notes;

    public NoteAddedEvent(NotesAndMarks notesAndMarks) {
        this.notes = notesAndMarks;
    }
}
