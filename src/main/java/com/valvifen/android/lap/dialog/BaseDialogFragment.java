/*
 * Common base for these dialog fragments: each subclass supplies its tag, and
 * getAlertDialogBuilder gives builders the dialog theme id that PrefUtils returns for the context.
 */
package com.valvifen.android.lap.dialog;

import android.app.AlertDialog;
import android.content.Context;

import androidx.fragment.app.DialogFragment;

import com.valvifen.android.lap.utils.PrefUtils;

public abstract class BaseDialogFragment extends DialogFragment {
    
    public abstract String getDialogTag();

    protected AlertDialog.Builder getAlertDialogBuilder(Context context) {
        final int themeId = PrefUtils.getDialogThemeId(context);
        return new AlertDialog.Builder(context, themeId);
    }
}
