/*
 * Runs BookDatabase.insertSession for one session on an AsyncTask background thread and returns
 * nothing; the database and session are fixed at construction.
 */
package app.session;

import android.os.AsyncTask;

import co.ixtara.reader.api.ReadingSession;

public final class SaveSessionTask extends AsyncTask {
    public final ReadingSession session;
    public final BookDatabase database;

    public SaveSessionTask(BookDatabase bookDatabase, ReadingSession readingSession) {
        this.database = bookDatabase;
        this.session = readingSession;
    }

    public final Object doInBackground(Object[] params) {
        BookDatabase.insertSession(this.database, this.session);
        return null;
    }
}
