/*
 * Shows a drawer list of topics read from the database table named in the fragment arguments,
 * styled from asset settings, and opens the chosen topic in the manual viewer. onCreate reads the
 * "table" and "title" arguments and loads drawables, typefaces and colours into maps.
 * onActivityCreated then builds the views from those maps and starts a cursor loader, whose
 * results are swapped into whichever of the two adapters initViews picked. The table value steers
 * every later branch: "topics" uses the index adapter with fast scrolling and sends an analytics
 * broadcast on click, while any other table uses the plain topic list adapter. A back button in
 * the header swaps this fragment for the main menu.
 */
package com.valvifen.android.lap.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valvifen.android.lap.Constants;
import com.valvifen.android.lap.R;
import com.valvifen.android.lap.activity.BaseActivity;
import com.valvifen.android.lap.activity.ManualViewerActivity;
import com.valvifen.android.lap.adapter.IndexAdapter;
import com.valvifen.android.lap.adapter.TopicListAdapter;
import com.valvifen.android.lap.database.TopicListLoader;
import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.provider.BundleProvider;
import com.valvifen.android.lap.utils.AssetUtils;
import com.valvifen.android.lap.utils.ObjectMap;

public class TopicListMenuFragment extends Fragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    public static final String FRAGMENT_TAG = "TopicListMenuFragment";
    private static final String TAG = "TopicListMenu";
    /**
     * Asset caches keyed by fixed string names, filled once in onCreate and read in initViews, so
     * onCreate must run first.
     */
    private final ObjectMap<String, Drawable> mDrawables = new ObjectMap<>();
    private final ObjectMap<String, Typeface> mTypefaces = new ObjectMap<>();
    private final ObjectMap<String, Integer> mColors = new ObjectMap<>();
    private ListView mListView;

    private AssetUtils mAssetUtils;
    private TopicListAdapter mTopicListAdapter;
    private IndexAdapter mIndexAdapter;

    /**
     * Table to list, taken from the "table" argument; the value "topics" selects index mode in
     * initViews, onItemClick and both loader callbacks.
     */
    private String mTable;
    private String mTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.lap_fragment_topic_list_menu, container, false);
    }

    /**
     * Each entry comes from an image in the "gui" asset folder or from a settings value. initViews
     * skips a colour of 0 and a null drawable or typeface, which leaves the layout's own styling
     * in place.
     */
    private void initAssets() {
        mDrawables.put("menuItemSelector", mAssetUtils.getAssetDrawable("menu_item_background_selected@2x.png", "gui"));
        mDrawables.put("toolbarMenuBackground", mAssetUtils.getAssetDrawable("toolbar_menu_background@2x.png", "gui"));
        mDrawables.put("toolbarIconBack", mAssetUtils.getAssetDrawable("toolbar_icon_navigation_back_android.png", "gui"));

        mTypefaces.put("fontViewTitle", mAssetUtils.getTypefaceFromSetting("font_view_title", "fonts"));

        mColors.put("menuBackground", mAssetUtils.getColorFromSetting("color_menu_background"));

        // Get view title text color, use menu title color if set, otherwise view title color
        if (mAssetUtils.getColorFromSetting("color_menu_title_text") == 0) {
            mColors.put("viewTitleText", mAssetUtils.getColorFromSetting("color_view_title_text"));
        } else {
            mColors.put("viewTitleText", mAssetUtils.getColorFromSetting("color_menu_title_text"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AssetUtils needs the hosting activity, so it is built here before initAssets. The
        // fragment must be created with arguments holding "table" and "title".
        mAssetUtils = new AssetUtils(getActivity());
        Bundle bundle = getArguments();
        mTable = bundle.getString("table");
        mTitle = bundle.getString("title");
        initAssets();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        // Loader id TOPIC_LIST_ID is this fragment's own; the same arguments go to onCreateLoader, which reads
        // "table" again.
        LoaderManager.getInstance(this).initLoader(Constants.Loader.TOPIC_LIST_ID, getArguments(), this);
    }

    private void initViews() {
        // getView() only returns a view after onCreateView has returned one, hence the guard; on
        // null, no listeners or adapter are attached.
        View root = getView();

        if (root == null) {
            Log.e(TAG, "Unable to init fragment views. Root view was null");
            return;
        }

        mListView = root.findViewById(R.id.lap_topic_list_list_view);

        // A default of 0 stands for an absent setting, so a configured colour of exactly 0 is
        // ignored as well.
        if (mColors.get("menuBackground", 0) != 0) {
            mListView.setBackgroundColor(mColors.get("menuBackground"));
        }

        if (mDrawables.get("menuItemSelector") != null) {
            // The selector image shows only while an item is pressed or focused; in other states
            // the StateListDrawable draws nothing, so idle rows show the list background.
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[] {android.R.attr.state_pressed }, mDrawables.get("menuItemSelector"));
            drawable.addState(new int[] {android.R.attr.state_focused }, mDrawables.get("menuItemSelector"));
            mListView.setSelector(drawable);
        }

        View menuHeader = root.findViewById(R.id.lap_topic_list_header);
        menuHeader.setBackgroundDrawable(mDrawables.get("toolbarMenuBackground"));

        TextView menuTitle = root.findViewById(R.id.lap_topic_list_header_title);
        menuTitle.setText(mTitle);

        // A size of 0 or below leaves the layout's text size unchanged.
        float titleFontSize = mAssetUtils.getTextSizeFromSetting("font_view_title");

        if (mTypefaces.get("fontViewTitle") != null) {
            menuTitle.setTypeface(mTypefaces.get("fontViewTitle"));
        }

        if (titleFontSize > 0.0f) {
            menuTitle.setTextSize(titleFontSize);
        }

        if (mColors.get("viewTitleText", 0) != 0) {
            menuTitle.setTextColor(mColors.get("viewTitleText"));
        }

        //  Back button
        ImageButton backBtn = root.findViewById(R.id.lap_topic_list_header_back_btn);

        StateListDrawable states = mAssetUtils.getColorStateListFromSetting("color_btn_pressed_background");

        backBtn.setImageDrawable(mDrawables.get("toolbarIconBack"));
        backBtn.setBackgroundDrawable(states);
        // Hides this fragment, found by its own tag, and shows the main menu, creating it and
        // adding it to the drawer container the first time. addToBackStack lets the system back
        // key reverse the swap.
        backBtn.setOnClickListener(view -> {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // The four animators are enter, exit, pop-enter and pop-exit, so the reverse slides
            // play when the back stack pops this transaction.
            ft.setCustomAnimations(R.animator.lap_slide_in_left, R.animator.lap_slide_out_right, R.animator.lap_slide_in_right, R.animator.lap_slide_out_left);

            Fragment topicFragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
            Fragment mainFragment = fragmentManager.findFragmentByTag("MainMenuFragment");

            // Hide topic list
            ft.hide(topicFragment);

            // Show or instantiate main menu
            if (mainFragment == null) {
                mainFragment = new MainMenuFragment();
                ft.add(R.id.lap_navigation_drawer, mainFragment, "MainMenuFragment");
            } else {
                ft.show(mainFragment);
            }
            ft.addToBackStack(null);
            ft.commit();
        });

        mListView.setOnItemClickListener(this);

        // Both adapters start with no cursor and get one from onLoadFinished, so the list stays
        // empty until the loader delivers.
        if (mTable.equals("topics")) {
            mIndexAdapter = new IndexAdapter(getActivity(), null, 0);
            mListView.setAdapter(mIndexAdapter);
            mListView.setFastScrollEnabled(true);
        } else {
            mTopicListAdapter = new TopicListAdapter(getActivity(), null,0);
            mListView.setAdapter(mTopicListAdapter);
            mListView.setFastScrollEnabled(false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // CursorAdapter.getItem moves the shared cursor to the clicked row and returns it, so the
        // columns read below belong to that row.
        CursorAdapter adapter = (CursorAdapter)parent.getAdapter();
        Cursor cursor = (Cursor)adapter.getItem(position);
        if (cursor != null) {
            String filename = cursor.getString(cursor.getColumnIndex("filename"));
            String topicTitle = cursor.getString(cursor.getColumnIndex("title"));

            // If it is an index article, it is sent for analytical tracking

            if (mTable.equals("topics")) {
                LapBundle bundle = BundleProvider.getActiveLapBundle(getActivity());
                // Track event via analytics broadcast
                Intent i = new Intent("com.valvifen.android.lap.ACTION_FA_ACTION_EVENT");
                // The broadcast carries the active bundle's product information plus an
                // "index_select" event whose parameter bundle holds the clicked topic title. Only
                // receivers registered with LocalBroadcastManager in this process get it.
                i.putExtra("com.valvifen.android.product_info", bundle.getProductInformation());
                // Custom event
                i.putExtra("event_name", "index_select");
                // Custom event key bundle (parameter)
                Bundle keybundle = new Bundle();
                keybundle.putString("topic_title", topicTitle);
                i.putExtra("key_bundle", keybundle);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
            }

            // The viewer receives only the topic's file name, under the "topic" extra, plus the
            // load-topic action. The drawer closes after the activity start is requested.
            Intent displayIntent = new Intent(getActivity(), ManualViewerActivity.class);
            displayIntent.putExtra("topic", filename);
            displayIntent.setAction("com.valvifen.android.lap.intent.ACTION_LOAD_TOPIC");
            startActivity(displayIntent);
            ((BaseActivity)getActivity()).closeNavigationDrawer();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Without a non-empty "table" argument, no loader is created.
        if (args != null && !TextUtils.isEmpty(args.getString("table"))) {
            return new TopicListLoader(getActivity(), args.getString("table"), null);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // changeCursor closes the previous cursor, so each new query result replaces the last one
        // without leaving it open.
        if (mTable.equals("topics")) {
            mIndexAdapter.changeCursor(data);
        } else {
            mTopicListAdapter.changeCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor here stops the adapter from reading data that the loader is
        // releasing.
        if (mTable.equals("topics")) {
            mIndexAdapter.changeCursor(null);
        } else {
            mTopicListAdapter.changeCursor(null);
        }
    }
}
