package com.valvifen.android.lap.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valvifen.android.lap.Constants;
import com.valvifen.android.lap.R;
import com.valvifen.android.lap.activity.BaseActivity;
import com.valvifen.android.lap.adapter.SubMenuAdapter;
import com.valvifen.android.lap.database.SubMenuLoader;
import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.provider.BundleProvider;
import com.valvifen.android.lap.utils.AssetUtils;
import com.valvifen.android.lap.utils.ObjectMap;

/**
 * This class is responsible for displaying the sub menu.
 * It is displayed when clicking on a menu folder item in the main menu.
 */
public class SubMenuFragment extends Fragment
        implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    public static final String FRAGMENT_TAG = "SubMenuFragment";

    private static final String LOG_TAG = "SubMenu";

    private ListView mListView;
    private SubMenuAdapter mSubMenuAdapter;

    private AssetUtils mAssetUtils;

    private String mTable;
    private String mTitle;

    /**
     * These caches are filled once in onCreate, so the views built later reuse the loaded assets
     * instead of reading them again.
     */
    private final ObjectMap<String, Drawable> mDrawables = new ObjectMap<>();
    private final ObjectMap<String, Typeface> mTypefaces = new ObjectMap<>();
    private final ObjectMap<String, Integer> mColors = new ObjectMap<>();

    /**
     * Called to do initial creation of a fragment.
     *
     * @param savedInstanceState If the fragment is being re-created from a previous saved state, this is the state.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAssetUtils = new AssetUtils(getActivity());

        // Get table name and title
        Bundle bundle = getArguments();
        // The fragment requires arguments containing "table" and "title". Null arguments throw
        // here. The same Bundle is later passed to the loader, which needs "table".
        mTable = bundle.getString("table");
        mTitle = bundle.getString("title");

        initAssets();
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate any views in the fragment.
     * @param container          If non-null, this is the parent view that the fragment's UI should be attached to.
     *                           The fragment should not add the view itself, but this can be used to generate the
     *                           LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given
     *                           here.
     * @return The View to be shown.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lap_fragment_sub_menu, container, false);
    }

    /**
     * Called immediately after onCreateView(LayoutInflater, ViewGroup, Bundle) has returned, but before any saved state
     * has been restored in to the view.
     *
     * @param view               The View returned by onCreateView(LayoutInflater, ViewGroup, Bundle).
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given
     *                           here.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Init views
        mListView = view.findViewById(R.id.lap_sub_menu_list_view);

        // Set menu background color
        if (mColors.get("menuBackground", 0) != 0) {
            mListView.setBackgroundColor(mColors.get("menuBackground"));
        }

        // Set a StateListDrawable for the ListView background
        if (mDrawables.get("menuItemSelector") != null) {
            // The same selected drawable is used for both pressed and focused states. Other states
            // have no entry and so draw nothing.
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{android.R.attr.state_pressed}, mDrawables.get("menuItemSelector"));
            drawable.addState(new int[]{android.R.attr.state_focused}, mDrawables.get("menuItemSelector"));

            mListView.setSelector(drawable);
        }

        // Set the toolbar
        view.findViewById(R.id.lap_sub_menu_header).setBackground(
                mDrawables.get("toolbarMenuBackground"));

        // Set the title
        TextView textView = view.findViewById(R.id.lap_sub_menu_header_title);
        textView.setText(mTitle);

        // A size of 0 or below means "no setting", and the layout's size is kept.
        float textSize = mAssetUtils.getTextSizeFromSetting("font_view_title");

        // Set font settings
        if (mTypefaces.get("fontViewTitle") != null) {
            textView.setTypeface(mTypefaces.get("fontViewTitle"));
        }
        if (textSize > 0) {
            textView.setTextSize(textSize);
        }

        // Set color settings
        if (mColors.get("viewTitleText", 0) != 0) {
            textView.setTextColor(mColors.get("viewTitleText"));
        }

        // Set back button
        ImageButton button = view.findViewById(R.id.lap_sub_menu_header_back_btn);
        StateListDrawable stateListDrawable = mAssetUtils.getColorStateListFromSetting("color_btn_pressed_background");
        button.setImageDrawable(mDrawables.get("toolbarIconBack"));
        button.setBackground(stateListDrawable);
        button.setOnClickListener((v) -> {
            // Navigating back hides this fragment instead of removing it, and MainMenuFragment is
            // created only on first use. Both tags must match the tags used when the fragments are
            // added.
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.animator.lap_slide_in_left, R.animator.lap_slide_out_right,
                    R.animator.lap_slide_in_right, R.animator.lap_slide_out_left);

            Fragment subMenuFragment = fragmentManager
                    .findFragmentByTag("SubMenuFragment");
            Fragment mainMenuFragment = fragmentManager
                    .findFragmentByTag("MainMenuFragment");

            // The lookup uses the literal tag, so it hides the fragment registered as
            // "SubMenuFragment", not necessarily this instance.
            transaction.hide(subMenuFragment);

            if (mainMenuFragment == null) {
                mainMenuFragment = new MainMenuFragment();
                transaction.add(R.id.lap_navigation_drawer, mainMenuFragment, "MainMenuFragment");
            } else {
                transaction.show(mainMenuFragment);
            }

            // Adding to the back stack lets system back reverse the hide and show, using the pop
            // animations given above.
            transaction.addToBackStack(null);
            transaction.commit();
        });

        mListView.setOnItemClickListener(this);

        // The adapter starts with no cursor. The loader supplies one in onLoadFinished.
        mSubMenuAdapter = new SubMenuAdapter(getActivity(), null,
                0);
        mListView.setAdapter(mSubMenuAdapter);
        mListView.setFastScrollEnabled(true);
    }

    /**
     * Called when the fragment's activity has been created and this fragment's view hierarchy instantiated.
     *
     * @param savedInstanceState If the fragment is being re-created from a previous saved state, this is the state.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Prepare the loader. Either re-connect with an existing one
        // or start a new one.
        LoaderManager.getInstance(this).initLoader(Constants.Loader.SUB_MENU_ID, getArguments(), this);
    }

    /**
     * Initializes all application assets
     */
    private void initAssets() {
        mDrawables.put("menuItemSelector", mAssetUtils.getAssetDrawable("menu_item_background_selected@2x.png",
                "gui"));
        mDrawables.put("toolbarMenuBackground", mAssetUtils.getAssetDrawable("toolbar_menu_background@2x.png",
                "gui"));
        mDrawables.put("toolbarIconBack", mAssetUtils.getAssetDrawable("toolbar_icon_navigation_back_android.png",
                "gui"));

        mTypefaces.put("fontViewTitle", mAssetUtils.getTypefaceFromSetting(
                "font_view_title", "fonts"));
        mTypefaces.put("fontMenuInfotext", mAssetUtils.getTypefaceFromSetting(
                "font_menu_infotext", "fonts"));

        mColors.put("menuBackground", mAssetUtils.getColorFromSetting("color_menu_background"));

        // Prefer color_menu_title_text, fall back to color_view_title_text
        if (mAssetUtils.getColorFromSetting("color_menu_title_text") != 0) {
            mColors.put("viewTitleText", mAssetUtils.getColorFromSetting(
                    "color_menu_title_text"));
        } else {
            mColors.put("viewTitleText", mAssetUtils.getColorFromSetting(
                    "color_view_title_text"));
        }
    }

    /**
     * Callback method to be invoked when an item in this AdapterView has been clicked.
     * For language or configuration changes a "menu_modify_config" analytics event is broadcast, followed by
     * a broadcast of the matching change action. For bundle updates a "menu_check_for_update" analytics event
     * is broadcast and a bundle update check is started.
     *
     * @param parent   The AdapterView where the click happened.
     * @param view     The view within the AdapterView that was clicked (this will be a view provided by the adapter).
     * @param position The position of the view in the adapter.
     * @param id       The row id of the item that was clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CursorAdapter adapter = (CursorAdapter) parent.getAdapter();
        Cursor cursor = (Cursor) adapter.getItem(position);

        if (cursor != null) {
            LapBundle activeLapBundle = BundleProvider.getActiveLapBundle(getActivity());
            FragmentActivity activity = getActivity();
            // Rows must carry an "action" column. An action other than the three handled below
            // makes a click do nothing.
            String action = cursor.getString(cursor.getColumnIndex("action"));

            // An unknown or missing action, a detached fragment or no active bundle ends the click
            // without any broadcast.
            if (action == null || activity == null || activeLapBundle == null) {
                return;
            }

            // Check to see if the change action flag is set
            if (action.equals("change_language") || action.equals("change_bundle")) {
                // The analytics event is always sent before the change broadcast, and both carry
                // the active bundle's configuration context.
                Intent intent = new Intent("com.valvifen.android.lap.ACTION_FA_ACTION_EVENT");
                intent.putExtra("com.valvifen.android.product_info",
                        activeLapBundle.getProductInformation());
                intent.putExtra("event_name", "menu_modify_config");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

                // Create and send intent
                intent = new Intent();
                intent.putExtra("configurations", activeLapBundle.getConfiguration());

                if (action.equals("change_language")) {
                    intent.setAction("com.valvifen.android.lap.ACTION_CHANGE_LANGUAGE");
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                } else {
                    intent.setAction("com.valvifen.android.lap.ACTION_CHANGE_CONFIGURATION");
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                }
            } else if (action.equals("update_bundle")) {
                Intent intent = new Intent("com.valvifen.android.lap.ACTION_FA_ACTION_EVENT");
                intent.putExtra("com.valvifen.android.product_info",
                        activeLapBundle.getProductInformation());
                intent.putExtra("event_name", "menu_check_for_update");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

                // Check for a bundle update
                ((BaseActivity)activity).checkForBundleUpdateAsync(true);
            }
        }
    }

    /**
     * Called when a new Loader needs to be created.
     *
     * @param id   The ID whose loader is to be created.
     * @param args Any arguments supplied by the caller.
     * @return A new Loader instance that is ready to start loading, or null if no table is given.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // Returning null when no table is given leaves the adapter without a cursor, so the list
        // stays empty.
        if (args != null && args.getString("table") != null) {
            return new SubMenuLoader(getActivity(), args.getString("table"), null);
        }

        return null;
    }

    /**
     * Called when a previously created loader has finished its load.
     *
     * @param loader The Loader that has finished.
     * @param cursor The data generated by the Loader.
     */
    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // changeCursor closes the previous cursor, so no earlier cursor is still in use once the
        // new one is set.
        mSubMenuAdapter.changeCursor(cursor);
    }

    /**
     * Called when a previously created loader is being reset, and thus making its data unavailable.
     * The application should at this point remove any references it has to the Loader's data.
     *
     * @param loader The Loader that is being reset.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Dropping the cursor on reset keeps the list from reading data the loader is about to
        // invalidate.
        mSubMenuAdapter.changeCursor(null);
    }
}
