/*
 * Stores reading sessions in reader.db, a SQLite database at version 1 with a reading_sessions
 * table and a book_key table. insertSession writes one session and replaces any earlier row with
 * the same uuid; saveSessionAsync runs that write through a SaveSessionTask. loadSession returns a
 * session only when the table holds exactly one row, rebuilding the covered offset and length
 * arrays from their stored JSON text.
 */
package app.session;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.database.RowCursor;

import co.ixtara.reader.api.ReadingSession;

import org.json.JSONArray;
import org.json.JSONException;

public final class BookDatabase extends SQLiteOpenHelper {
    public static BookDatabase instance;

    public BookDatabase(Context context) {
        super(context, "reader.db", null, 1);
    }

    /**
     * Creates the helper on the first call and returns that same instance afterwards; the context
     * passed on later calls is not used.
     */
    public static BookDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new BookDatabase(context);
        }
        return instance;
    }

    /**
     * Does disk I/O on the caller's thread, so UI code should go through saveSessionAsync. A
     * session is saved again as it grows: the row of the same uuid is replaced, so one session
     * stays one row.
     */
    public static void insertSession(BookDatabase database, ReadingSession readingSession) {
        // Opening the writable database runs onCreate the first time the file is created.
        SQLiteDatabase db = database.getWritableDatabase();
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put("book_id", readingSession.getBookId());
            values.put("pages_read", readingSession.getPagesRead());
            values.put("start_offset", readingSession.getStartOffset());
            values.put("end_offset", readingSession.getEndOffset());
            // The covered arrays are stored as JSON text and parsed back in loadSession.
            values.put("covered_offset", readingSession.getCoveredOffset().toString());
            values.put("covered_length", readingSession.getCoveredLength().toString());
            values.put("start_time", readingSession.getStartTime());
            values.put("end_time", readingSession.getEndTime());
            values.put("ad_impressions", readingSession.getAdImpressions());
            values.put("uuid", readingSession.getUuid());
            values.put("checksum", readingSession.getMd5());
            // Deleting by uuid first removes the earlier copy. The schema puts no unique
            // constraint on uuid, so CONFLICT_REPLACE alone would not match it.
            db.delete("reading_sessions", "uuid = ?", new String[]{readingSession.getUuid()});
            db.insertWithOnConflict("reading_sessions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public final void onCreate(SQLiteDatabase database) {
        database.beginTransaction();
        try {
            // Both tables are created in one transaction, so if either statement fails neither
            // table is kept, and the error is swallowed.
            database.execSQL("CREATE TABLE `reading_sessions` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `book_id` INTEGER,`pages_read` INTEGER, `start_offset` INTEGER, `end_offset` INTEGER, `covered_offset` TEXT, `covered_length` TEXT, `start_time` INTEGER, `end_time` INTEGER, `ad_impressions` INTEGER, `uuid` TEXT, `checksum` TEXT) ");
            database.execSQL("CREATE TABLE `book_key` (`book_id` INTEGER PRIMARY KEY, `key` TEXT) ");
            database.setTransactionSuccessful();
        } catch (Exception ignored) {
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Empty: the helper is at version 1, so it defines no upgrade steps.
     */
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    /**
     * Returns at once; the write runs on the AsyncTask's background thread.
     */
    public final void saveSessionAsync(ReadingSession readingSession) {
        new SaveSessionTask(this, readingSession).execute(new Void[0]);
    }

    public final ReadingSession loadSession() {
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) {
            Log.e("b", "getSession: Database not available");
            return null;
        }
        // Rows come newest end_time first, but only a single row is accepted below.
        Cursor cursor = db.query("reading_sessions", null, null, null, null, null, "end_time DESC", null);
        int count = cursor.getCount();
        // More than one row is treated as an error and gives null instead of the newest row.
        if (count > 1) {
            Log.e("b", "getSession: More than one session found");
            cursor.close();
            return null;
        } else if (count == 1) {
            // With a count of 1, moveToFirst lands on that row, so the position checks below pass.
            cursor.moveToFirst();
            RowCursor rowCursor = new RowCursor(cursor);
            ReadingSession session = null;
            if (!rowCursor.isAfterLast()) {
                if (!rowCursor.isBeforeFirst()) {
                    session = new ReadingSession();
                    session.setBookId(rowCursor.getInt(rowCursor.getColumnIndex("book_id")));
                    session.setPagesRead(rowCursor.getInt(rowCursor.getColumnIndex("pages_read")));
                    session.setStartOffset(rowCursor.getInt(rowCursor.getColumnIndex("start_offset")));
                    session.setEndOffset(rowCursor.getInt(rowCursor.getColumnIndex("end_offset")));
                    JSONArray coveredOffset;
                    // Covered text that does not parse becomes an empty array instead of failing
                    // the whole load.
                    try {
                        coveredOffset = new JSONArray(rowCursor.getString(rowCursor.getColumnIndex("covered_offset")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        coveredOffset = new JSONArray();
                    }
                    session.setCoveredOffset(coveredOffset);
                    JSONArray coveredLength;
                    try {
                        coveredLength = new JSONArray(rowCursor.getString(rowCursor.getColumnIndex("covered_length")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        coveredLength = new JSONArray();
                    }
                    session.setCoveredLength(coveredLength);
                    session.setStartTime(rowCursor.getInt(rowCursor.getColumnIndex("start_time")));
                    session.setEndTime(rowCursor.getInt(rowCursor.getColumnIndex("end_time")));
                    session.setAdImpressions(rowCursor.getInt(rowCursor.getColumnIndex("ad_impressions")));
                    session.setUuid(rowCursor.getString(rowCursor.getColumnIndex("uuid")));
                    session.setMd5(rowCursor.getString(rowCursor.getColumnIndex("checksum")));
                }
            }
            // Closing the wrapper also closes the underlying cursor.
            rowCursor.close();
            cursor.close();
            return session;
        } else {
            Log.e("b", "getSession: No sessions found");
            cursor.close();
            return null;
        }
    }
}
