package co.ixtara.reader.api;

import android.os.Parcelable;

import org.json.JSONException;

/**
 * Receives the stored reading session when the reader (or the mini player) closes. Parcelable so
 * that it can travel in the reader's Intent, as ReaderListener does.
 */
public interface StatsSessionListener extends Parcelable {
    /**
     * Declared to throw JSONException, so callers must catch it or pass it on.
     */
    void onReadingSessionEnd(ReadingSession session) throws JSONException;
}
