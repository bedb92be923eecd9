package com.valvifen.android.lap.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.valvifen.android.lap.database.ContentDatabaseHelper;
import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.provider.MenuProviderMetaData.MenuTableMetaData;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The MenuProvider contains methods to handle the menu table
 * in the content database of the active bundle.
 * The menu table holds the menu items. The URIs are delivered from the MenuProviderMetaData class.
 */

public class MenuProvider extends ContentProvider {
    private static final String LOG_TAG = "MenuProvider";

    /**
     * URI indicator for all menu items.
     */
    private static final int ALL_MENU_ITEMS_URI_INDICATOR = 0;

    /**
     * URI indicator for all menu items in nested order.
     */
    private static final int ALL_MENU_ITEMS_NESTED_URI_INDICATOR = 1;

    /**
     * URI indicator for a single menu item.
     */
    private static final int SINGLE_MENU_ITEM_URI_INDICATOR = 2;

    /**
     * {@link android.content.UriMatcher} for use by this provider.
     */
    private UriMatcher mUriMatcher;

    /**
     * Projection map used to select columns from the menu table
     */
    public static HashMap<String, String> sProjectionMap;

    static {
        // Projection map used to select columns from the menu table
        sProjectionMap = new HashMap<>();
        sProjectionMap.put(MenuProviderMetaData.MenuTableMetaData._ID, MenuProviderMetaData.MenuTableMetaData._ID);
        sProjectionMap.put(MenuProviderMetaData.MenuTableMetaData.COLUMN_TITLE, MenuProviderMetaData.MenuTableMetaData.COLUMN_TITLE);
        sProjectionMap.put(MenuProviderMetaData.MenuTableMetaData.COLUMN_ICON, MenuProviderMetaData.MenuTableMetaData.COLUMN_ICON);
        sProjectionMap.put(MenuProviderMetaData.MenuTableMetaData.COLUMN_ACTION, MenuProviderMetaData.MenuTableMetaData.COLUMN_ACTION);
        sProjectionMap.put(MenuProviderMetaData.MenuTableMetaData.COLUMN_VALUE, MenuProviderMetaData.MenuTableMetaData.COLUMN_VALUE);
        sProjectionMap.put(MenuProviderMetaData.MenuTableMetaData.COLUMN_PARENT, MenuProviderMetaData.MenuTableMetaData.COLUMN_PARENT);
    }

    @Override
    public String getType(Uri uri) {
        switch (mUriMatcher.match(uri)) {
            case ALL_MENU_ITEMS_URI_INDICATOR:
            case ALL_MENU_ITEMS_NESTED_URI_INDICATOR:
                return MenuProviderMetaData.MenuTableMetaData.CONTENT_TYPE;

            case SINGLE_MENU_ITEM_URI_INDICATOR:
                return MenuProviderMetaData.MenuTableMetaData.CONTENT_ITEM_TYPE;

            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(MenuTableMetaData.getAuthority(getContext()), "menu_items", ALL_MENU_ITEMS_URI_INDICATOR);
        // The literal "nested" segment is registered before "#"; since "#" matches digits only,
        // the two patterns never clash.
        mUriMatcher.addURI(MenuTableMetaData.getAuthority(getContext()), "menu_items/nested", ALL_MENU_ITEMS_NESTED_URI_INDICATOR);
        // "#" matches numeric segments only, so a non-numeric id falls through to NO_MATCH.
        mUriMatcher.addURI(MenuTableMetaData.getAuthority(getContext()), "menu_items/#", SINGLE_MENU_ITEM_URI_INDICATOR);

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        LapBundle activeBundle = BundleProvider.getActiveLapBundle(getContext());
        // As in FilesProvider, a missing active bundle returns null.
        if (activeBundle == null) {
            return null;
        }
        ContentDatabaseHelper openHelper = new ContentDatabaseHelper(getContext(), activeBundle.getContentDbName());
        SQLiteDatabase db = openHelper.getReadableDatabase();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(MenuTableMetaData.TABLE_NAME);
        qb.setProjectionMap(sProjectionMap);

        String orderBy;
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = MenuTableMetaData.DEFAULT_SORT_ORDER;
        } else {
            orderBy = sortOrder;
        }

        switch (mUriMatcher.match(uri)) {
            case SINGLE_MENU_ITEM_URI_INDICATOR:
                // check to see if the uri passed contains a specific item ID
                // to select on
                String rowId = uri.getPathSegments().get(1);
                // The id is appended unquoted; only the "#" pattern restricts it to digits.
                qb.appendWhere(MenuTableMetaData._ID + "=" + rowId);
                return qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

            case ALL_MENU_ITEMS_URI_INDICATOR:
                // Query for all rows, don't add anything to the SQL WHERE clause
                return qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

            // The result is built as root row, its children, next root row, its children, and so
            // on. For example, with roots 1 and 4 where 4 has children 5 and 6, the rows come out
            // as 1, (children of 1), 4, 5, 6.
            case ALL_MENU_ITEMS_NESTED_URI_INDICATOR: {
                // Query for all rows at the root level (without parent)
                // Nest the query results, with each root row (if it has a title) followed by its children

                List<Cursor> cursorList = new ArrayList<>();
                // This clause applies only to qb. The per-row builders below start without it, so
                // children can be found.
                qb.appendWhere(MenuTableMetaData.COLUMN_PARENT + " IS NULL");

                Cursor parentRows = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
                if (parentRows != null) {

                    // For an empty result moveToFirst fails, isAfterLast is then true, and the
                    // loop body never runs.
                    parentRows.moveToFirst();

                    while (!parentRows.isAfterLast()) {
                        // Set up query on a row at root level
                        SQLiteQueryBuilder qb_single = new SQLiteQueryBuilder();
                        qb_single.setTables(MenuTableMetaData.TABLE_NAME);
                        qb_single.setProjectionMap(sProjectionMap);

                        // _ID must be in the projection for this lookup to work. If the caller
                        // omits it, getColumnIndex returns -1.
                        int parentId = parentRows.getInt(parentRows.getColumnIndex(MenuTableMetaData._ID));

                        // Retrieve a single row at root level
                        Cursor singleRow = qb_single.query(db, projection, MenuTableMetaData._ID + "=?", new String[]{String.valueOf(parentId)}, null, null, orderBy);
                        // A root row is re-queried by id so that each row can be added as its own
                        // cursor to the merge.
                        if (singleRow != null && singleRow.moveToFirst()) {
                            // Pick out valid rows (with title) and put them in list
                            String title = singleRow.getString(singleRow.getColumnIndex(MenuTableMetaData.COLUMN_TITLE));
                            // A root with a null or empty title is left out, but its children are
                            // still added. Such a root therefore only groups its children.
                            if (title != null && title.length() > 0) {
                                cursorList.add(singleRow);
                            } else {
                                singleRow.close();
                            }
                        } else if (singleRow != null) {
                            singleRow.close();
                        }
                        // Retrieve the rows at children level
                        Cursor children = qb_single.query(db, projection, MenuTableMetaData.COLUMN_PARENT + "=?", new String[]{String.valueOf(parentId)}, null, null, orderBy);
                        // The children cursor is always added, even when empty; an empty cursor
                        // contributes no rows to the merge.
                        cursorList.add(children);

                        parentRows.moveToNext();
                    }
                    parentRows.close();

                    // When there are no root rows the method returns null rather than an empty
                    // cursor. Unmatched URIs also return null.
                    if (cursorList.size() > 0) {
                        // return the nested cursors in a MergeCursor
                        Cursor[] cursorArray = cursorList.toArray(new Cursor[cursorList.size()]);
                        MergeCursor mergeCursor = new MergeCursor(cursorArray);
                        return mergeCursor;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        throw new UnsupportedOperationException();
    }

}
