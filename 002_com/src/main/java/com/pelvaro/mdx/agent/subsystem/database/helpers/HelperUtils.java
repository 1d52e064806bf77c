package com.pelvaro.mdx.agent.subsystem.database.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.pelvaro.mdx.agent.subsystem.database.MASSAndroidDatabaseHelper;

/**
 * Copies of MASS.db rows that outlive the database cursor they came from.
 */
public class HelperUtils {

    /** The cursor's current row, column by column, as MASSAndroidDatabaseHelper copies rows. */
    public static ContentValues cursorRowToContentValues(Cursor cursor) {
        ContentValues values = new ContentValues();
        MASSAndroidDatabaseHelper.cursorRowToContentValues(cursor, values);
        return values;
    }

    /**
     * Every row of the cursor (from the first) in a MatrixCursor with the same columns, each value
     * kept in its own type. The source cursor is left open for the caller to close.
     */
    public static MatrixCursor getMatrixCursor(Cursor cursor) {
        String[] columns = cursor.getColumnNames();
        MatrixCursor matrixCursor = new MatrixCursor(columns, cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_BLOB:
                            row[i] = cursor.getBlob(i);
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            row[i] = cursor.getLong(i);
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row[i] = cursor.getDouble(i);
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            row[i] = cursor.getString(i);
                            break;
                        default:
                            row[i] = null;
                            break;
                    }
                }
                matrixCursor.addRow(row);
            } while (cursor.moveToNext());
        }
        return matrixCursor;
    }
}
