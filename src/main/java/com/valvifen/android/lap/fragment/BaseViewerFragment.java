/*
 * Base fragment whose onCreate builds asset, string and setting helpers from the host activity.
 * Subclasses use these helpers to show or dismiss tagged dialogs through the activity's fragment
 * manager and to style toolbar menu items. initMenuItem needs onCreate to have run first, because
 * it reads the asset and string helpers.
 */
package com.valvifen.android.lap.fragment;

import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valvifen.android.lap.dialog.BaseDialogFragment;
import com.valvifen.android.lap.utils.AssetUtils;
import com.valvifen.android.lap.utils.SettingUtils;
import com.valvifen.android.lap.utils.StringUtils;

public class BaseViewerFragment extends Fragment {
	private static final String LOG_TAG = "BaseViewerFragment";

	protected SettingUtils mSettingUtils;
	protected AssetUtils mAssetUtils;
	protected StringUtils mStringUtils;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSettingUtils 	= new SettingUtils(getActivity());
		mAssetUtils		= new AssetUtils(getActivity());
		mStringUtils	= new StringUtils(getActivity());
	}

	public void showDialog(BaseDialogFragment dlg) {
		try {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(dlg, dlg.getDialogTag());
			// Committing with state loss allowed avoids the exception a plain commit throws after
			// state is saved, but the dialog may not survive activity recreation.
			ft.commitAllowingStateLoss();
		} catch (IllegalStateException e) {
			Log.d(LOG_TAG, Log.getStackTraceString(e));
		}
	}

	public void dismissDialog(String tag) {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		Fragment frag = fm.findFragmentByTag(tag);
		if (frag != null) {
			// The cast assumes that any fragment under this tag is a BaseDialogFragment; any other
			// type throws ClassCastException.
			BaseDialogFragment dlg = (BaseDialogFragment) frag;
			dlg.dismiss();
		}
	}

	protected void initMenuItem(MenuItem menuItem, String enabledIconFileName, String selectedIconFileName, String titleStringKey, boolean isVisible, boolean isChecked, boolean isEnabled) {

		// This is 32 dp in pixels, rounded by adding 0.5 and truncating; at density 2.0 that gives
		// 64.5, which becomes 64.
		int iconSize = (int) ((32 * getResources().getDisplayMetrics().density) + 0.5f);
		menuItem.setVisible(isVisible);
		menuItem.setEnabled(isEnabled);
		if (menuItem.isCheckable()) {
			menuItem.setChecked(isChecked);
		}
		
		if (isVisible) {

			StateListDrawable stateListDrawable = mAssetUtils.getToolbarButtonDrawableWithSize(enabledIconFileName, selectedIconFileName, iconSize , iconSize);
			String menuTitle = mStringUtils.getString(titleStringKey);

			if (menuItem.isCheckable()) {
				// Picks one state so the drawable resolves the matching frame: checked wins over
				// enabled, and a negated attribute id means not enabled.
				int[] state = new int[1];
				if (menuItem.isChecked()) {
					state[0] = android.R.attr.state_checked;
				} else if (menuItem.isEnabled()) {
					state[0] = android.R.attr.state_enabled;
				} else {
					state[0] = -android.R.attr.state_enabled;
				}

				stateListDrawable.setState(state);
				// Only the resolved frame is set, so the icon does not follow later check or
				// enable changes until this method runs again.
				menuItem.setIcon(stateListDrawable.getCurrent());
			} else {
				menuItem.setIcon(stateListDrawable);
			}

			if (menuTitle != null) {
				menuItem.setTitle(menuTitle);
			}
		}
	}
}
