/*
 * Feeds search results from a Cursor into a RecyclerView, keeping the cursor, its _id column index
 * and a validity flag itself. swapCursor and changeCursor replace the cursor and move a
 * DataSetObserver onto the new one. That observer flips the validity flag and refreshes the list
 * when the cursor changes or is invalidated. Filtering goes through a SearchCursorFilter, built on
 * first use, which calls back into runQueryOnBackgroundThread and onSearchFilteringCompleted. Row
 * styling comes from assets loaded once in the constructor, plus type icons cached as they are
 * first found, and clicks reach the SearchAdapterListener with the position each row was last
 * bound to.
 */
package com.valvifen.android.lap.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valvifen.android.lap.R;
import com.valvifen.android.lap.utils.AssetUtils;
import com.valvifen.android.lap.utils.ObjectMap;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder>
        implements Filterable, SearchCursorFilter.CursorFilterClient
{
    private static final String LOG_TAG = "SearchAdapter";

    private Context mContext;
    private SearchAdapterListener mSearchAdapterListener;
    private Cursor mCursor;
    /**
     * Set true when a cursor is swapped in or reports a change, and false when there is no cursor
     * or it is invalidated. While it is false, getItemCount and getItemId report nothing and
     * onBindViewHolder throws.
     */
    private boolean mDataValid;
    /**
     * Index of the _id column in mCursor, or -1 when there is no cursor.
     */
    private int mRowIdColumn = -1;
    private DataSetObserver mDataSetObserver;
    private SearchCursorFilter mCursorFilter;
    protected FilterQueryProvider mFilterQueryProvider;

    private AssetUtils mAssetUtils;

    private final ObjectMap<String, Drawable> mDrawables =
            new ObjectMap<>();
    private final ObjectMap<String, Typeface> mTypefaces =
            new ObjectMap<>();
    private final ObjectMap<String, Integer> mColors =
            new ObjectMap<>();
    private final ObjectMap<String, Float> mTextSizes =
            new ObjectMap<>();
    private final ObjectMap<String, Integer> mSizes =
            new ObjectMap<>();

    /**
     * Holds a row's views and the position it was last bound to, and sends clicks on the whole row
     * to the listener.
     */
    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public RelativeLayout mLayout;
        public ImageView mTypeImageView;
        public TextView mTitleTextView;
        /**
         * Position from the last bind. onClick reports this stored value rather than looking the
         * position up at click time.
         */
        private int mPosition;
        private SearchAdapterListener mListener;

        ViewHolder(View v, SearchAdapterListener listener)
        {
            super(v);

            // The listener is captured when the holder is created, so setSearchAdapterListener
            // must be called before holders are made for them to report clicks.
            mListener = listener;
            
            mLayout = (RelativeLayout) v.findViewById(R.id.lap_list_item_layout);
            mTypeImageView = (ImageView) v.findViewById(R.id.lap_search_type_image_view);
            mTitleTextView = (TextView) v.findViewById(R.id.lap_search_title_text_view);

            v.setOnClickListener(this);
        }

        public void bindPosition(int position)
        {
            mPosition = position;
        }

        @Override
        public void onClick(View v)
        {
            if (mListener != null)
                mListener.onSearchResultListItemClick(mPosition);
        }
    }

    public SearchAdapter(Context context)
    {
        mContext = context;
        // The observer exists before any cursor arrives, so swapCursor can register it on the
        // first one.
        mDataSetObserver = new NotifyingDataSetObserver();
        mAssetUtils = new AssetUtils(context);

        initAssets();
    }

    private void initAssets()
    {
        mDrawables.put("layout_background",
                mAssetUtils.getAssetDrawable(
                        "menu_item_background_alt@2x.png",
                        "menu_item_background@2x.png",
                        "gui"));
        mDrawables.put("layout_background_selected",
                mAssetUtils.getAssetDrawable(
                        "menu_item_background_selected@2x.png",
                        "gui"));
        mTypefaces.put("title",
                mAssetUtils.getTypefaceFromSetting(
                        "font_menu_alt",
                        "font_menu",
                        "fonts"));
        mTextSizes.put("title",
                mAssetUtils.getTextSizeFromSetting(
                        "font_menu_alt",
                        "font_menu"));
        mColors.put("title_normal",
                mAssetUtils.getColorFromSetting("color_search_text"));
        mColors.put("title_selected",
                mAssetUtils.getColorFromSetting("color_menu_text_selected"));
        // The dp height setting becomes pixels: 60 dp at density 2.0 is 120.0, stored as 120. A
        // stored value of 0 or less keeps the inflated height.
        mSizes.put("layout_height", Math.round(
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        mAssetUtils.getSizeFromSetting("size_menu_item_alt_height"),
                        mContext.getResources().getDisplayMetrics())));
    }

    public void setSearchAdapterListener(SearchAdapterListener listener)
    {
        mSearchAdapterListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(mContext)
                .inflate(R.layout.lap_list_item_search, parent, false);

        return new ViewHolder(v, mSearchAdapterListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // Binding is only allowed while the cursor is valid, and the cursor must be moved to this
        // row before any column below is read.
        if (!mDataValid)
        {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!mCursor.moveToPosition(position))
        {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        holder.bindPosition(position);

        int layoutHeight = mSizes.get("layout_height");

        Drawable background = mDrawables.get("layout_background");
        Drawable backgroundSelected = mDrawables.get("layout_background_selected");

        // Give each row its own drawable instances.
        if (background != null && background.getConstantState() != null)
        {
            // newDrawable gives this row its own instance that shares the underlying image, so
            // bounds and state set on one row's background don't change the cached drawable or
            // other rows.
            background = background.getConstantState().newDrawable();
        }
        if (backgroundSelected != null &&
                backgroundSelected.getConstantState() != null)
        {
            backgroundSelected = backgroundSelected.getConstantState().newDrawable();
        }

        Typeface titleTypeface = mTypefaces.get("title");
        float titleTextSize = mTextSizes.get("title");
        int normalTitleColor = mColors.get("title_normal");
        int selectedTitleColor = mColors.get("title_selected");

        if (layoutHeight > 0)
        {
            // The cast assumes mLayout is the item's root, whose params come from the RecyclerView
            // parent at inflate.
            RecyclerView.LayoutParams params =
                    (RecyclerView.LayoutParams) holder.mLayout.getLayoutParams();
            params.width = RecyclerView.LayoutParams.MATCH_PARENT;
            params.height = layoutHeight;

            holder.mLayout.setLayoutParams(params);
        }

        if (background != null)
        {
            if (backgroundSelected == null)
            {
                holder.mLayout.setBackground(background);
            }
            else
            {
                // StateListDrawable uses the first matching entry, so the WILD_CARD fallback is
                // added last. Pressed or focused rows show the selected background.
                final StateListDrawable states = new StateListDrawable();
                states.addState(new int[]
                        {
                                android.R.attr.state_pressed
                        }, backgroundSelected);
                states.addState(new int[]
                        {
                                android.R.attr.state_focused
                        }, backgroundSelected);
                states.addState(StateSet.WILD_CARD, background);
                holder.mLayout.setBackground(states);
            }
        }

        if (titleTypeface != null)
        {
            holder.mTitleTextView.setTypeface(titleTypeface);
        }

        if (titleTextSize > 0)
        {
            holder.mTitleTextView.setTextSize(titleTextSize);
        }

        // A color of 0 is treated as unset. Here the focused state also maps to the selected
        // color.
        if (normalTitleColor != 0)
        {
            try
            {
                if (selectedTitleColor == 0)
                {
                    holder.mTitleTextView.setTextColor(normalTitleColor);
                }
                else
                {
                    ColorStateList titleStates = new ColorStateList(
                            new int[][]{
                                    new int[]{android.R.attr.state_pressed},
                                    new int[]{android.R.attr.state_selected},
                                    new int[]{android.R.attr.state_focused},
                                    new int[]{}
                            },
                            new int[]{
                                    selectedTitleColor,
                                    selectedTitleColor,
                                    selectedTitleColor,
                                    normalTitleColor
                            }
                    );

                    holder.mTitleTextView.setTextColor(titleStates);
                }
            }
            catch (IllegalArgumentException ex)
            {
                Log.d(LOG_TAG, "Unable to parse color");
            }
        }

        // The type column is optional. Without it, or without a matching asset, the icon is hidden
        // with GONE so it takes no space.
        int typeColumn = mCursor.getColumnIndex("type");
        if (typeColumn >= 0)
        {
            String iconTypeName = mCursor.getString(typeColumn);

            String iconKey = String.format("type_icon_%s", iconTypeName);
            Drawable drawable;
            if (mDrawables.containsKey(iconKey))
            {
                drawable = mDrawables.get(iconKey);
            }
            else
            {
                drawable = mAssetUtils.getAssetDrawable(
                        String.format("topictype_icon_%s@2x.png", iconTypeName),
                        "gui");
                // A missing asset is not cached, so it is looked up again each time a row of that
                // type is bound.
                if (drawable != null)
                {
                    mDrawables.put(iconKey, drawable);
                }
            }
            if (drawable != null)
            {
                holder.mTypeImageView.setImageDrawable(drawable);
                holder.mTypeImageView.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.mTypeImageView.setVisibility(View.GONE);
            }
        }
        else
        {
            holder.mTypeImageView.setVisibility(View.GONE);
        }

        String title = mCursor.getString(mCursor.getColumnIndex("title"));
        holder.mTitleTextView.setText(title);
    }

    /**
     * Stable ids are always turned on whatever the caller passes, and getItemId supplies them from
     * each row's _id column.
     */
    @Override
    public void setHasStableIds(boolean hasStableIds)
    {
        super.setHasStableIds(true);
    }

    /**
     * Reports 0 rows while there is no cursor or it has been invalidated.
     */
    @Override
    public int getItemCount()
    {
        if (mDataValid && mCursor != null) {
            return mCursor.getCount();
        } else {
            return 0;
        }
    }

    /**
     * Moves mCursor to the row and returns its _id. It returns 0 when the data is invalid or the
     * move fails.
     */
    @Override
    public long getItemId(int position)
    {
        if (mDataValid && mCursor != null && mCursor.moveToPosition(position)) {
            return mCursor.getLong(mRowIdColumn);
        } else {
            return 0;
        }
    }

    @Override
    public Filter getFilter()
    {
        // Built on first use and reused afterwards, with this adapter as its client.
        if (mCursorFilter == null)
        {
            mCursorFilter = new SearchCursorFilter(this);
        }
        return mCursorFilter;
    }

    @Override
    public CharSequence convertToString(Cursor cursor)
    {
        // Returns the cursor object's own toString, or an empty string for null.
        return cursor == null ? "" : cursor.toString();
    }

    /**
     * Without a FilterQueryProvider, the current cursor is returned unchanged, so filtering leaves
     * the results as they are.
     */
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint)
    {
        if (mFilterQueryProvider != null)
        {
            return mFilterQueryProvider.runQuery(constraint);
        }
        return mCursor;
    }

    public void setFilterQueryProvider(FilterQueryProvider filterQueryProvider)
    {
        mFilterQueryProvider = filterQueryProvider;
    }

    @Override
    public void onSearchFilteringCompleted(CharSequence constraint)
    {
        if (mSearchAdapterListener != null)
            mSearchAdapterListener.onSearchFilteringCompleted(constraint);
    }

    @Override
    public Cursor getCursor()
    {
        return mCursor;
    }

    /**
     * The replaced cursor is closed; a caller that still needs it should use swapCursor instead.
     */
    @Override
    public void changeCursor(Cursor cursor)
    {
        Cursor old = swapCursor(cursor);
        if (old != null)
        {
            old.close();
        }
    }

    public Cursor swapCursor(Cursor newCursor)
    {
        // Returning null for the same cursor keeps changeCursor from closing the cursor still in
        // use.
        if (newCursor == mCursor)
        {
            return null;
        }
        Cursor oldCursor = mCursor;
        // Unregistering first stops the old cursor from notifying this adapter after it is
        // replaced.
        if (oldCursor != null && mDataSetObserver != null)
        {
            oldCursor.unregisterDataSetObserver(mDataSetObserver);
        }
        mCursor = newCursor;
        if (mCursor != null)
        {
            if (mDataSetObserver != null)
            {
                mCursor.registerDataSetObserver(mDataSetObserver);
            }
            // Throws IllegalArgumentException if the new cursor has no _id column. getItemId reads
            // this index.
            mRowIdColumn = newCursor.getColumnIndexOrThrow("_id");
            mDataValid = true;
            // notify the observers about the new cursor
            notifyDataSetChanged();
        }
        else
        {
            mRowIdColumn = -1;
            mDataValid = false;
            // notify the observers about the lack of a data set
            notifyDataSetChanged();
        }
        // The old cursor is returned open, and closing it is left to the caller.
        return oldCursor;
    }

    /**
     * Keeps mDataValid in step with the registered cursor. A change marks the data valid again and
     * an invalidation makes getItemCount return 0; both are followed by a full refresh.
     */
    private class NotifyingDataSetObserver extends DataSetObserver
    {
        @Override
        public void onChanged()
        {
            super.onChanged();
            mDataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated()
        {
            super.onInvalidated();
            mDataValid = false;
            notifyDataSetChanged();
        }
    }

    /**
     * Receives row clicks with the position each row was last bound to, and filter completions
     * with their constraint.
     */
    public interface SearchAdapterListener
    {
        void onSearchResultListItemClick(int position);

        void onSearchFilteringCompleted(CharSequence constraint);
    }
}
