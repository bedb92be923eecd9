/*
 * Stand-in for the requery SQLite library's SQLiteQueryBuilder, which no registry serves here.
 * It hands on to the platform's android.database.sqlite.SQLiteQueryBuilder; only the members the
 * app calls are present.
 */
package io.requery.android.database.sqlite;

import android.database.Cursor;

import java.util.Map;

public class SQLiteQueryBuilder {

    private final android.database.sqlite.SQLiteQueryBuilder mBuilder = new android.database.sqlite.SQLiteQueryBuilder();

    public void setTables(String inTables) {
        mBuilder.setTables(inTables);
    }

    public void setProjectionMap(Map<String, String> columnMap) {
        mBuilder.setProjectionMap(columnMap);
    }

    public void appendWhere(CharSequence inWhere) {
        mBuilder.appendWhere(inWhere);
    }

    public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs,
            String groupBy, String having, String sortOrder) {
        return mBuilder.query(db.delegate, projectionIn, selection, selectionArgs, groupBy, having, sortOrder);
    }
}
