/*
 * Passes every cursor call through unchanged to the wrapped Cursor.
 */
package app.database;

import android.database.Cursor;
import android.database.CursorWrapper;

public final class RowCursor extends CursorWrapper {

    public RowCursor(Cursor cursor) {
        super(cursor);
    }

}
