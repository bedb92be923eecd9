package com.valvifen.android.lap.activity;

import android.app.SearchManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.EditText;

import com.valvifen.android.lap.R;

/**
 * The searchable screen of the older topic viewer: the manual screen's layout with its search
 * drawer open, searching for the query it was started with. Closing the search closes the screen.
 */
public class SearchActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lap_activity_manual_viewer);
        initViews();
        initActionBar();
        mDrawerLayout.openDrawer(Gravity.END, false);

        String query = getIntent().getStringExtra(SearchManager.QUERY);
        if (query != null) {
            ((EditText) findViewById(R.id.lap_search_edit_text)).setText(query);
        }
    }

    @Override
    public void closeSearchDrawer() {
        finish();
    }
}
