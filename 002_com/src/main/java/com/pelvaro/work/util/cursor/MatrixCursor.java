package com.pelvaro.work.util.cursor;

/**
 * The app's in-memory cursor: the platform's MatrixCursor under the app's own name, so that
 * screens that put extra rows in front of a query's rows build them the same way.
 */
public class MatrixCursor extends android.database.MatrixCursor {

    public MatrixCursor(String[] columnNames) {
        super(columnNames);
    }

    public MatrixCursor(String[] columnNames, int initialCapacity) {
        super(columnNames, initialCapacity);
    }
}
