/*
 * Stand-in for the requery SQLite library's SQLiteDatabase, which no registry serves here.
 * It hands every call on to the platform's android.database.sqlite.SQLiteDatabase; only the
 * members the app calls are present.
 */
package io.requery.android.database.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.DatabaseUtils;

/**
 * Unlike the requery library, which runs its own bundled SQLite build, every call here runs on the
 * device's built-in SQLite, so the SQLite version and the features it offers depend on the Android
 * release the app runs on.
 */
public final class SQLiteDatabase {

    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;

    final android.database.sqlite.SQLiteDatabase delegate;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase delegate) {
        this.delegate = delegate;
    }

    public static SQLiteDatabase openOrCreateDatabase(String path,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, factory, errorHandler));
    }

    public static SQLiteDatabase openDatabase(String path,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int flags, DatabaseErrorHandler errorHandler) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags, errorHandler));
    }

    public int getVersion() { return delegate.getVersion(); }

    public boolean isOpen() { return delegate.isOpen(); }

    public boolean isReadOnly() { return delegate.isReadOnly(); }

    public void close() { delegate.close(); }

    public void disableWriteAheadLogging() { delegate.disableWriteAheadLogging(); }

    public void beginTransaction() { delegate.beginTransaction(); }

    public void setTransactionSuccessful() { delegate.setTransactionSuccessful(); }

    public void endTransaction() { delegate.endTransaction(); }

    public void execSQL(String sql) { delegate.execSQL(sql); }

    public Cursor rawQuery(String sql, String[] selectionArgs) { return delegate.rawQuery(sql, selectionArgs); }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        return delegate.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit) {
        return delegate.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit) {
        return delegate.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public long queryNumEntries(String table, String selection, String[] selectionArgs) {
        return DatabaseUtils.queryNumEntries(delegate, table, selection, selectionArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return delegate.insert(table, nullColumnHack, values);
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        return delegate.insertOrThrow(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return delegate.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return delegate.delete(table, whereClause, whereArgs);
    }
}
