/*
 * Callbacks that the reader fires to its host. Extending Parcelable lets ReaderBuilder put an
 * implementation into the reader Intent as an extra, so every implementation must be parcelable.
 */
package co.ixtara.reader.api;

import android.os.Parcelable;

import java.util.List;

public interface ReaderListener extends Parcelable {
    void onStyleChanged(ReaderStyle style);

    void onPositionChanged(int audioOffset);

    void onSyncNotesAndMarks(List<NotesAndMarks> notesAndMarksList);

    void onUpdateLastOpened(long timeInMs);

    void onShareBook();

    void onBookDetailsCLicked();

    void onSaveBookClicked(int bookId);

    void onDownloadBook();

    void onReaderClosed(int audioOffset);

    void onSampleEnded();
}
