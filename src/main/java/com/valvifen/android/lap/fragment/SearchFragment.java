package com.valvifen.android.lap.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valvifen.android.lap.R;
import com.valvifen.android.lap.activity.BaseActivity;
import com.valvifen.android.lap.activity.ManualViewerActivity;
import com.valvifen.android.lap.adapter.SearchAdapter;
import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.provider.BundleProvider;
import com.valvifen.android.lap.provider.TopicProviderMetaData;
import com.valvifen.android.lap.utils.AssetUtils;
import com.valvifen.android.lap.utils.SettingUtils;
import com.valvifen.android.lap.utils.StringUtils;

/**
 * The {@code SearchFragment} class is used to display a search input
 * field and populate the result list based on the input.
 */
public class SearchFragment extends Fragment implements TextWatcher, SearchAdapter.SearchAdapterListener {

    /**
     * Queries must be longer than this many characters, so at least three, before they reach the
     * content provider. Shorter input filters with an empty string instead.
     */
    private static final int SEARCH_QUERY_CHARACTER_THRESHOLD = 2;
    public static final String FRAGMENT_TAG = "SearchFragment";

    private static final String LOG_TAG = "Search";

    private SearchAdapter mSearchAdapter;
    private EditText mSearchEditText;
    private ImageButton mClearSearchImageButton;

    private SettingUtils mSettingUtils;
    private AssetUtils mAssetUtils;
    private StringUtils mStringUtils;

    /**
     * Called to do initial creation of a fragment.
     *
     * @param savedInstanceState If the fragment is being re-created from a previous saved state, this is the state.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSettingUtils = new SettingUtils(getContext());
        mAssetUtils = new AssetUtils(getContext());
        mStringUtils = new StringUtils(getContext());
    }

    /**
     * Called to have the fragment instantiate its user interface view. This will be called between onCreate(Bundle)
     * and onViewCreated(View, Bundle).
     *
     * @param inflater           The LayoutInflater object that can be used to inflate any views in the fragment.
     * @param container          If non-null, this is the parent view that the fragment's UI should be attached to.
     *                           The fragment should not add the view itself, but this can be used to generate the
     *                           LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as
     *                           given here.
     * @return The View to be shown.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lap_fragment_search, container, false);
    }

    /**
     * Called immediately after onCreateView(LayoutInflater, ViewGroup, Bundle) has returned, but before any saved state
     * has been restored in to the view.
     *
     * @param view               The View returned by onCreateView(LayoutInflater, ViewGroup, Bundle).
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as
     *                           given here.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = view.findViewById(R.id.lap_search_recycler_view);
        LinearLayout rootLayout = view.findViewById(R.id.lap_search_layout);
        Toolbar toolbar = view.findViewById(R.id.lap_action_bar_toolbar);
        mSearchEditText = view.findViewById(R.id.lap_search_edit_text);
        mClearSearchImageButton = view.findViewById(R.id.lap_clear_search_image_button);

        // Set view background color
        rootLayout.setBackgroundColor(mAssetUtils.getColorFromSetting("color_menu_background"));

        // Define the new height in pixels
        float density = getResources().getDisplayMetrics().density;
        // Converts 32 dp to pixels, rounding to the nearest pixel. At density 2.0 this is 64.5,
        // which truncates to 64; at density 1.5 it is 48.5, which truncates to 48.
        int newSizePixels = (int) (32 * density + 0.5f);

        toolbar.setNavigationIcon(mAssetUtils.getAssetDrawableWithSize("toolbar_icon_navigation_back_android.png",
                "gui", newSizePixels, newSizePixels));
        toolbar.setNavigationOnClickListener(view1 -> closeSearchDrawer());

        toolbar.setBackground(mAssetUtils.getAssetDrawable("toolbar_menu_background@2x.png",
                "gui"));

        // Set search text color from settings or use theme default
        int textColor = mAssetUtils.getColorFromSetting("color_textfield");
        // A colour of 0 is treated as "no setting", so the layout's own text colour is kept. A
        // fully transparent colour can therefore never be applied here.
        if (textColor != 0) {
            mSearchEditText.setTextColor(textColor);
        }

        mSearchEditText.addTextChangedListener(this);

        mClearSearchImageButton.setOnClickListener(v -> {
            // Setting empty text also fires onTextChanged, which already filters with an empty
            // string. The explicit filter call below repeats that reset.
            mSearchEditText.setText("");

            if (mSearchAdapter != null) {
                mSearchAdapter.getFilter().filter("");
            }
        });

        // The adapter is created after the text listener is registered. This is why onTextChanged
        // must tolerate a null adapter.
        mSearchAdapter = new SearchAdapter(getContext());
        mSearchAdapter.setSearchAdapterListener(this);
        // Runs for every filter request, including the empty one used to clear results. The query
        // text is appended as an already-encoded path segment, so characters such as '/' or '?' in
        // it reach the URI unescaped.
        mSearchAdapter.setFilterQueryProvider((s) -> {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("content");
            builder.authority(TopicProviderMetaData.TopicTableMetaData.getAuthority(view.getContext()));
            builder.appendEncodedPath("search_suggest_query");
            builder.appendEncodedPath(s.toString());
            // The view's context stays set when a filter runs after the fragment is detached.
            return view.getContext().getContentResolver().query(
                    builder.build(),
                    null,
                    null,
                    null,
                    null);
        });

        recyclerView.setAdapter(mSearchAdapter);

        // Set search result list background color from settings or use theme default
        int backgroundColor = mAssetUtils.getColorFromSetting("color_search_background");
        if (backgroundColor != 0) {
            recyclerView.setBackgroundColor(backgroundColor);
        }
    }

    /**
     * Called when the search drawer is opened.
     */
    public void onSearchDrawerOpened() {
        // The keyboard is only raised when the field is empty. Reopening the drawer with a
        // previous query keeps the results visible without covering them.
        mSearchEditText.requestFocus();
        if (mSearchEditText.getText().length() == 0) {
            showSoftInput();
        }
    }

    /**
     * Called when the search drawer is closed.
     */
    public void onSearchDrawerClosed() {
        hideSoftInput();
    }

    /**
     * Closes the search drawer and hide soft input.
     */
    private void closeSearchDrawer() {
        // Without an attached activity neither the keyboard nor the drawer can be reached, so the
        // call is a no-op.
        if (getActivity() != null) {
            hideSoftInput();
            ((BaseActivity) getActivity()).closeSearchDrawer();
        }
    }

    /**
     * Show the soft keyboard used for inputting text.
     */
    private void showSoftInput() {
        if (getActivity() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.showSoftInput(mSearchEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * Hide the soft keyboard used for inputting text.
     */
    private void hideSoftInput() {
        if (getActivity() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                // Uses the root view's window token, so the keyboard is hidden for the whole
                // window and not only the edit field.
                inputMethodManager.hideSoftInputFromWindow(getView().getRootView().getWindowToken(), 0);
            }
        }
    }

    /**
     * This method is called to notify you that, within s, the count characters beginning at start
     * have just replaced old text that had length before.
     * Query the search adapter to filter the search result if query length is more than 2 characters.
     *
     * @param charSequence the new query to filter the results
     * @param start        the char index where the text was changed
     * @param before       the length of the replaced text
     * @param count        the number of new characters
     */
    @Override
    public void onTextChanged(@NonNull CharSequence charSequence, int start, int before, int count) {
        if (mSearchAdapter != null) {
            // For example, "ab" clears the list while "abc" triggers a query. Deleting back to two
            // characters also empties the results.
            if (charSequence.length() > SEARCH_QUERY_CHARACTER_THRESHOLD) {
                mSearchAdapter.getFilter().filter(charSequence);
            } else {
                mSearchAdapter.getFilter().filter("");
            }
        }
    }

    /**
     * This method is called to notify you that, somewhere within s, the text has been changed.
     * Depending on the change the clear search button is either shown or hidden.
     *
     * @param editable The new editable
     */
    @Override
    public void afterTextChanged(@NonNull Editable editable) {
        // The clear button is shown for any non-empty text, including one or two characters that
        // are too short to search.
        if (!TextUtils.isEmpty(editable)) {
            mClearSearchImageButton.setVisibility(View.VISIBLE);
        } else {
            mClearSearchImageButton.setVisibility(View.GONE);
        }
    }

    /**
     * This method is required by {@link TextWatcher} interface but is not being used.
     *
     * @param charSequence The old text
     * @param start        the char index where the text will be changed
     * @param count        the number of characters about to be replaced
     * @param after        the length of the new text
     */
    @Override
    public void beforeTextChanged(@NonNull CharSequence charSequence, int start, int count, int after) {}

    /**
     * This method is called when a search result list item is clicked.
     * The file name is retrieved from the cursor and sent to the {@link ManualViewerActivity} using
     * an intent containing the file name in a bundle. Also closing the search drawer.
     *
     * @param position the position of the list item
     */
    @Override
    public void onSearchResultListItemClick(int position) {
        Cursor cursor = mSearchAdapter.getCursor();

        if (cursor != null) {
            if (cursor.moveToPosition(position)) {
                // Assumes the provider's cursor exposes "filename" and "title" columns. A missing
                // column makes getColumnIndex return -1 and getString throw.
                String fileName = cursor.getString(cursor.getColumnIndex("filename"));
                String topicTitle = cursor.getString(cursor.getColumnIndex("title"));

                // The "search_found" analytics event is broadcast before the viewer opens. The
                // search term is read from the field as currently displayed.
                Intent intent = new Intent("com.valvifen.android.lap.ACTION_FA_ACTION_EVENT");
                intent.putExtra("com.valvifen.android.product_info",
                        BundleProvider.getActiveLapBundle(getContext()).getProductInformation());
                intent.putExtra("event_name", "search_found");

                Bundle bundle = new Bundle();
                bundle.putString("topic_title", topicTitle);
                bundle.putString("search_term", mSearchEditText.getText().toString());
                intent.putExtra("key_bundle", bundle);

                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

                Intent viewerIntent = new Intent(getContext(), ManualViewerActivity.class);
                viewerIntent.setAction("com.valvifen.android.lap.intent.ACTION_LOAD_TOPIC");
                viewerIntent.putExtra("topic", fileName);

                // The drawer is closed before the viewer starts, so the keyboard is hidden while
                // this fragment's view still exists.
                closeSearchDrawer();
                startActivity(viewerIntent);
            }
        }
    }

    /**
     * The search was changed. The adapter has filtered the search words through calls from onTextChanged.
     *
     * @param constraint The constraint used to filter the data by.
     */
    @Override
    public void onSearchFilteringCompleted(@Nullable CharSequence constraint) {
        Cursor cursor = mSearchAdapter.getCursor();

        // No topics found, but search constraint is set => send analytics
        if (constraint != null && constraint.length() > SEARCH_QUERY_CHARACTER_THRESHOLD
                && (cursor == null || cursor.getCount() == 0)) {

            // The result is not null-checked here, unlike in SubMenuFragment.onItemClick.
            LapBundle activeLapBundle = BundleProvider.getActiveLapBundle(getContext());
            Intent intent = new Intent("com.valvifen.android.lap.ACTION_FA_ACTION_EVENT");
            intent.putExtra("com.valvifen.android.product_info",
                    activeLapBundle.getProductInformation());
            intent.putExtra("event_name", "search_not_found");

            Bundle bundle = new Bundle();
            bundle.putString("search_term", constraint.toString());
            intent.putExtra("key_bundle", bundle);

            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }
}
