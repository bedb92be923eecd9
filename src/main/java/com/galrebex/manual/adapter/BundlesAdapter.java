/*
 * Binds rows of a bundle cursor to list items and lets other threads push download progress into
 * the row that is showing a given bundle. newView inflates a row and caches its child views in a
 * ViewHolder. bindView reads the key, installation_status, token and product_information columns,
 * registers the row's progress bar under the key, and sets text, colours and visibility from the
 * parsed JSON. updateDownloadProgress and toggleDownloadProgressBar look the bar up by key on the
 * UI thread, so they reach only bundles bound at that moment.
 */
package com.galrebex.manual.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.galrebex.manual.R;
import com.valvifen.android.lap.Constants;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BundlesAdapter extends CursorAdapter {

    private final static String LOG_TAG = "BundlesAdapter";

    private Activity mActivity;
    private LayoutInflater mInflater;
    private Typeface mVolvoLightTypeface;
    private Typeface mVolvoRegularTypeface;
    /**
     * Maps bundle key to the progress bar of the row last bound for it; when a row is recycled its
     * old entry is dropped before the row is bound to another bundle.
     */
    private HashMap<String, ProgressBar> mBundleProgressBars;

    public BundlesAdapter(Activity activity, Cursor c) {
        // The true flag turns on auto-requery, so the cursor is requeried and the rows rebound
        // when its content changes.
        super(activity, c, true);
        mActivity = activity;
        mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mBundleProgressBars = new HashMap<String, ProgressBar>();
        mVolvoLightTypeface = ResourcesCompat.getFont(mActivity, R.font.volvo_light);
        mVolvoRegularTypeface = ResourcesCompat.getFont(mActivity, R.font.volvo_regular);
    }

    @Override
    public boolean isEnabled(int position) {
        Cursor cursor = getCursor();
        // A null cursor or a position outside the cursor's range makes the row disabled.
        // moveToPosition moves the adapter's shared cursor; bindView passes the cursor's own
        // position, so there the move lands where the cursor already is.
        if (cursor == null || !cursor.moveToPosition(position)) {
            return false;
        }
        int installationStatus = cursor.getInt(cursor.getColumnIndex("installation_status"));
        // Bundles that are currently installing cannot be selected
        return (installationStatus != Constants.Installation.STATUS_INSTALLING);
    }

    /**
     * Scans positions 0 to count-1 and returns the item for the first row whose id matches.
     * CursorAdapter.getItem returns the cursor moved to that position, so the result is valid only
     * until the cursor moves again. Returns null without a cursor or when no row matches, e.g. id
     * 7 in a cursor whose ids are 1, 2 and 3.
     */
    public Object getItemById(long id) {
        Cursor cursor = getCursor();
        if (cursor != null) {
            int count = cursor.getCount();
            for (int i = 0; i < count; i++) {
                if (getItemId(i) == id) {
                    return getItem(i);
                }
            }
        }
        return null;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = mInflater.inflate(R.layout.list_item_bundle, null, false);
        v.setTag(new ViewHolder(v));
        return v;
    }

    public void updateDownloadProgress(String bundleKey, int progress) {
        // Callers may report from worker threads. The key is looked up only when the runnable
        // runs, so an update is dropped if the bundle has no bound row or its row has since been
        // rebound to another key.
        mActivity.runOnUiThread(() -> {
            ProgressBar progressBar = mBundleProgressBars.get(bundleKey);
            if (progressBar != null) {
                progressBar.setProgress(progress);
            }
        });
    }

    public void toggleDownloadProgressBar(String bundleKey, boolean show) {
        mActivity.runOnUiThread(() -> {
            ProgressBar progressBar = mBundleProgressBars.get(bundleKey);
            if (progressBar != null) {
                // INVISIBLE rather than GONE keeps the bar's space, so showing or hiding it leaves
                // the row's layout unchanged.
                progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        String key = cursor.getString(cursor.getColumnIndex("key"));
        int installationStatus = cursor.getInt(cursor.getColumnIndex("installation_status"));
        // values().remove drops only the first entry whose value is this bar. A row with an empty
        // key stays unmapped and cannot receive progress updates.
        mBundleProgressBars.values().remove(holder.mProgressBar);
        if (!TextUtils.isEmpty(key)) {
            mBundleProgressBars.put(key, holder.mProgressBar);
        }
        // Visibility is reset on every bind because a recycled row may still show a bar that
        // toggleDownloadProgressBar turned on for its previous bundle.
        if (installationStatus == Constants.Installation.STATUS_INSTALLING) {
            holder.mProgressBar.setVisibility(View.VISIBLE);
        } else {
            holder.mProgressBar.setVisibility(View.INVISIBLE);
        }
        // Not-installed rows get the disabled colour and the warning icon but stay clickable;
        // isEnabled disables only installing rows.
        if (installationStatus == Constants.Installation.STATUS_NOT_INSTALLED) {
            int disabledTextColor = ContextCompat.getColor(mActivity, R.color.list_item_bundle_disabled_text);
            holder.mWarningImageView.setVisibility(View.VISIBLE);
            holder.mTitleTextView.setTextColor(disabledTextColor);
            holder.mYearCultureTextView.setTextColor(disabledTextColor);
        } else {
            int normalTextColor = ContextCompat.getColor(mActivity, R.color.list_item_bundle_title_normal);
            holder.mWarningImageView.setVisibility(View.GONE);
            holder.mTitleTextView.setTextColor(normalTextColor);
            holder.mYearCultureTextView.setTextColor(normalTextColor);
        }
        holder.mLayout.setEnabled(isEnabled(cursor.getPosition()));

        String token = cursor.getString(cursor.getColumnIndex("token"));
        String productInformation = cursor.getString(cursor.getColumnIndex("product_information"));
        String modelKey = null;
        String modelShortName = null;
        String modelTitle = null;
        StringBuilder yearCultureLabel = new StringBuilder();
        boolean tokenContainsVIN = false;

        // Any missing meta, culture, model or modelyear object, missing field, or non-JSON token
        // stops parsing; the text views then show only what was read before the failure.
        try {
            // If meta lacks modelyear, the exception comes before any string is read, so model,
            // title and label views are all hidden. If only the culture title is missing, the
            // label keeps the year title followed by ", ".
            JSONObject productInformationObject = (new JSONObject(productInformation)).getJSONObject("meta");
            JSONObject cultureObject = productInformationObject.getJSONObject("culture");
            JSONObject modelObject = productInformationObject.getJSONObject("model");
            JSONObject modelYearObject = productInformationObject.getJSONObject("modelyear");
            modelKey = modelObject.getString("key");
            modelShortName = modelObject.getString("shortname");
            modelTitle = modelObject.getString("title");
            yearCultureLabel.append(modelYearObject.getString("title"));
            yearCultureLabel.append(", ");
            yearCultureLabel.append(cultureObject.getString("title"));
            // The token is parsed last, so a bad token only leaves tokenContainsVIN false; the
            // model and label values already read are still shown.
            JSONObject productModelSettingsObject = (new JSONObject(token)).getJSONObject("ProductModelSettings");
            if (productModelSettingsObject.has("vin")) {
                tokenContainsVIN = true;
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to parse bundle configuration", e);
        }
        // Typeface and visibility are set on each bind because recycled rows carry the previous
        // bundle's state.
        holder.mVocTextView.setTypeface(mVolvoRegularTypeface);
        if (tokenContainsVIN) {
            holder.mVocTextView.setVisibility(View.VISIBLE);
        } else {
            holder.mVocTextView.setVisibility(View.GONE);
        }
        // The model line prefers shortname and falls back to key: shortname "" with key "k" shows
        // "k", and both empty hides the view.
        if (!TextUtils.isEmpty(modelKey) || !TextUtils.isEmpty(modelShortName)) {
            holder.mModelTextView.setVisibility(View.VISIBLE);
            holder.mModelTextView.setTypeface(mVolvoLightTypeface);
            if (!TextUtils.isEmpty(modelShortName)) {
                holder.mModelTextView.setText(modelShortName);
            } else {
                holder.mModelTextView.setText(modelKey);
            }
        } else {
            holder.mModelTextView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(modelTitle)) {
            holder.mTitleTextView.setVisibility(View.VISIBLE);
            holder.mTitleTextView.setTypeface(mVolvoLightTypeface);
            holder.mTitleTextView.setText(modelTitle);
        } else {
            holder.mTitleTextView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(yearCultureLabel)) {
            holder.mYearCultureTextView.setVisibility(View.VISIBLE);
            holder.mYearCultureTextView.setTypeface(mVolvoLightTypeface);
            holder.mYearCultureTextView.setText(yearCultureLabel);
        } else {
            holder.mYearCultureTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the row's child views, looked up once when the row is inflated, so bindView avoids
     * repeated findViewById calls.
     */
    private static class ViewHolder {

        LinearLayout mLayout;
        TextView mModelTextView;
        TextView mVocTextView;
        TextView mTitleTextView;
        TextView mYearCultureTextView;
        ImageView mWarningImageView;
        ProgressBar mProgressBar;

        /* package */ ViewHolder(View view) {
            // The inflated row's root must be a LinearLayout or this cast throws.
            mLayout = (LinearLayout) view;
            mModelTextView = view.findViewById(R.id.model_text_view);
            mVocTextView = view.findViewById(R.id.voc_text_view);
            mTitleTextView = view.findViewById(R.id.title_text_view);
            mYearCultureTextView = view.findViewById(R.id.year_culture_text_view);
            mWarningImageView = view.findViewById(R.id.warning_image_view);
            mProgressBar = view.findViewById(R.id.progress_bar);
        }
    }
}
