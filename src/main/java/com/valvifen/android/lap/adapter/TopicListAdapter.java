/*
 * Binds cursor rows of topics to list rows that show only a title, all with the same look. The
 * constructor loads one background, typeface, text size, color pair and row height into keyed
 * maps. bindView applies them to every row. newView inflates the single topic layout and keeps its
 * views in a ViewHolder on the view's tag, which bindView reads back.
 */
package com.valvifen.android.lap.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvifen.android.lap.R;
import com.valvifen.android.lap.utils.AssetUtils;
import com.valvifen.android.lap.utils.ObjectMap;

/**
 * An adapter for displaying a topic list. The class is generic in the sense that the
 * choosen layout for the topic list should contain the views mentioned in the ViewHolder class
 * and handle their presence. Illegal state will not be guarded.
 * 
 */
public class TopicListAdapter extends CursorAdapter {
    private static final String LOG_TAG = "TopicListAdapter";

    /**
     * Used by initAssets to read display metrics.
     */
    private Context mContext;
    // Cached assets
    private final ObjectMap<String, Drawable> mDrawables = new ObjectMap<String, Drawable>();
    private final ObjectMap<String, Typeface> mTypefaces = new ObjectMap<String, Typeface>();
    private final ObjectMap<String, Integer> mColors = new ObjectMap<String, Integer>();
    private final ObjectMap<String, Float> mTextSizes = new ObjectMap<String, Float>();
    /**
     * Holds only "layout_height", the row height in pixels.
     */
    private final ObjectMap<String, Integer> mSizes = new ObjectMap<String, Integer>();
    private AssetUtils mAssetUtils;

    /**
     * Instantiates a new topic list adapter.
     * 
     * @param context The context
     * @param c The cursor
     * @param flags The flags as by <code>CursorAdapter(Context context, Cursor c, int flags)</code>
     */
    public TopicListAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mContext = context;
        mAssetUtils = new AssetUtils(context);
        // Runs last because it reads mContext and mAssetUtils.
        initAssets();
    }

    /**
     * Initializes the asset information that are not dynamic to the layout.
     */
    private void initAssets() {
        // Max layout size   
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // Converts the configured dp height to pixels using the screen density; for example, 48 dp
        // at density 1.5 gives 72 px.
        int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                mAssetUtils.getSizeFromSetting("size_menu_item_height"), dm));
        mSizes.put("layout_height", Math.round(size));

        mDrawables.put("layout_background",
                mAssetUtils.getAssetDrawable("menu_item_background@2x.png", "gui"));
        mTypefaces.put("title", mAssetUtils.getTypefaceFromSetting("font_menu", "fonts"));
        // Unlike the sub-menu adapter, the topic title size comes from the "font_menu" setting.
        mTextSizes.put("title", mAssetUtils.getTextSizeFromSetting("font_menu"));
        mColors.put("title_normal", mAssetUtils.getColorFromSetting("color_menu_text"));
        mColors.put("title_selected", mAssetUtils.getColorFromSetting("color_menu_text_selected"));
    }

    /* (non-Javadoc)
     * @see android.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ViewHolder holder = (ViewHolder) view.getTag();
        String title = cursor.getString(cursor.getColumnIndex("title"));
        
        // The row's layout params are changed only for a positive height; otherwise they stay as
        // the inflated layout set them.
        if (mSizes.get("layout_height") > 0) {
            AbsListView.LayoutParams params = (AbsListView.LayoutParams) holder.layout.getLayoutParams();
            params.width = AbsListView.LayoutParams.MATCH_PARENT;
            params.height = mSizes.get("layout_height");
            holder.layout.setLayoutParams(params);
        }
        
        // Every row gets the same background, set on each bind without a null check.
        holder.layout.setBackgroundDrawable(mDrawables.get("layout_background"));
        holder.titleTextView.setText(title);
        
        // Font
        if (mTypefaces.get("title") != null) {
            // A null typeface leaves the layout's font.
            holder.titleTextView.setTypeface(mTypefaces.get("title"));
        }
        
        // Size
        if (mTextSizes.get("title") > 0) {
            // Only sizes above zero are applied.
            holder.titleTextView.setTextSize(mTextSizes.get("title"));
        }
        
        // Color
        if (mColors.get("title_normal") != 0) {
            // A normal color of 0 counts as unset, so no text color is applied. An
            // IllegalArgumentException from building or setting the colors is logged, and the row
            // keeps its earlier colors.
            try {
                if (mColors.get("title_selected") == 0) {
                    holder.titleTextView.setTextColor(mColors.get("title_normal"));
                } else {
                    // The first state set that matches wins: pressed, selected or focused gives
                    // the selected color, and the empty set matches all other states and gives the
                    // normal color.
                    ColorStateList csl = new ColorStateList(new int[][] {
                            { android.R.attr.state_pressed },
                            { android.R.attr.state_selected },
                            { android.R.attr.state_focused },
                            new int[]{}
                    }, new int[] {
                            mColors.get("title_selected"),
                            mColors.get("title_selected"),
                            mColors.get("title_selected"),
                            mColors.get("title_normal")
                    });
                    holder.titleTextView.setTextColor(csl);
                }
            } catch (IllegalArgumentException e) {
                Log.d(LOG_TAG, "Unable to parse color");
            }
        }
    }

    /* (non-Javadoc)
     * @see android.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // There is one view type, so any recycled view has this layout.
        View view = LayoutInflater.from(context).inflate(R.layout.lap_menu_list_item_topic, parent, false);

        // bindView reads these fields without checks, so the layout must contain both ids.
        ViewHolder holder = new ViewHolder();
        holder.layout = (LinearLayout) view.findViewById(R.id.lap_list_item_layout);
        holder.titleTextView = (TextView) view.findViewById(R.id.lap_topic_title);
        view.setTag(holder);
 
        return view;
    }

    /* Static class to optimize view finding (the "holder").
     */
    private static class ViewHolder {
        LinearLayout layout;
        TextView titleTextView;
    }
}
