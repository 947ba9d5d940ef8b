/*
 * Edits the text of one mark's note in a dialog holding a single text field, changing the given
 * mark object in place. The field starts filled only when the mark is already a note, so reopening
 * a note edits its text. Save changes the mark first and then asks the page's host to sync; Cancel
 * closes the dialog without touching the mark.
 */
package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import app.pdfreader.DocumentViewRef;

import co.ixtara.reader.R;
import co.ixtara.reader.api.NotesAndMarks;

/**
 * Writes the note of a mark on a page: saving makes the mark a note with the typed text and lets
 * the page store its marks again.
 */
public class AddNoteDialog extends DialogFragment {
    /**
     * Changed in place on save, so whoever holds this same object sees the new type and text.
     */
    public final NotesAndMarks mark;
    public final DocumentViewRef pageRef;

    public AddNoteDialog(NotesAndMarks mark, DocumentViewRef pageRef) {
        this.mark = mark;
        this.pageRef = pageRef;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EditText input = new EditText(requireActivity());
        // Marks of other types start with an empty field, so their display text is not offered as
        // note text.
        if (mark.getType() == NotesAndMarks.TYPE_NOTE) {
            input.setText(mark.getDisplayText());
        }
        return new AlertDialog.Builder(requireActivity(), R.style.AlertDialogCustom)
                .setTitle(getString(R.string.add_note))
                .setView(input)
                .setPositiveButton(getString(R.string.save), (dialog, which) -> {
                    // The host syncs only after both the type and the text are set, so it stores
                    // the finished note.
                    mark.setType(NotesAndMarks.TYPE_NOTE);
                    mark.setDisplayText(input.getText().toString());
                    pageRef.host.syncHighlights();
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
    }
}
