package com.valvifen.android.lap.database;

import android.content.Context;

import com.valvifen.android.lap.provider.SubMenuProviderMetaData.SubMenuTableMetaData;

/**
 * Loads the rows of a sub-menu table of the active bundle's content database in menu order.
 */
public class SubMenuLoader extends ContentTableLoader {

    public SubMenuLoader(Context context, String table, String[] projection) {
        super(context, table, projection, SubMenuTableMetaData.DEFAULT_SORT_ORDER);
    }
}
