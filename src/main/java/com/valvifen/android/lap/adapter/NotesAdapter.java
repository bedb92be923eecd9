/*
 * Binds a cursor of notes to list rows, each showing the same notes icon, a title and a subtitle.
 * The constructor loads every drawable, font, text size, color and the row height once through
 * AssetUtils into map fields. bindView then reads each row's two text columns by position and
 * applies the stored styling. newView inflates the single note layout and caches its views in a
 * ViewHolder tag that bindView depends on.
 */
package com.valvifen.android.lap.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvifen.android.lap.R;
import com.valvifen.android.lap.provider.NoteProviderMetaData.NoteTableMetaData;
import com.valvifen.android.lap.utils.AssetUtils;
import com.valvifen.android.lap.utils.ObjectMap;

public class NotesAdapter extends BaseCursorAdapter
{
    private static final String LOG_TAG = "NotesAdapter";

    public static final int TYPE_NOTE = 8;

    private Context mContext;
    private AssetUtils mAssetUtils;

    private final ObjectMap<String, Drawable> mDrawables =
            new ObjectMap<String, Drawable>();
    private final ObjectMap<String, Typeface> mTypefaces =
            new ObjectMap<String, Typeface>();
    private final ObjectMap<String, Integer> mColors =
            new ObjectMap<String, Integer>();
    private final ObjectMap<String, Float> mTextSizes =
            new ObjectMap<String, Float>();
    private final ObjectMap<String, Integer> mSizes =
            new ObjectMap<String, Integer>();

    /**
     * Holds the views that newView finds once and stores as the tag, so each bindView restyles a
     * recycled row without searching it.
     */
    private static class ViewHolder
    {
        RelativeLayout layout;
        ImageView iconImageView;
        TextView titleTextView;
        TextView subtitleTextView;
    }

    public NotesAdapter(Context context, Cursor c, int flags)
    {
        super(context, c, flags);

        mContext = context;
        mAssetUtils = new AssetUtils(context);
        // Runs after mAssetUtils is set because initAssets loads everything through it.
        initAssets();
    }

    private void initAssets()
    {
        final Resources res = mContext.getResources();
        final DisplayMetrics metrics = res.getDisplayMetrics();
        // Convert value from settings to output format.
        float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                mAssetUtils.getSizeFromSetting("size_menu_item_height"),
                metrics);
        // The row height uses the same setting as the main menu. applyDimension converts the dp
        // value to pixels: for example, 50 dp at density 1.5 is 75.0, stored as 75. A stored value
        // of 0 or less leaves the inflated height.
        mSizes.put("layout_height", Math.round(height));

        mDrawables.put("layout_background",
                mAssetUtils.getAssetDrawable(
                        "menu_item_background@2x.png",
                        "gui"));
        mDrawables.put("notes_icon",
                mAssetUtils.getAssetDrawable(
                        "menu_icon_notes@2x.png",
                        "gui"));
        mTypefaces.put("title",
                mAssetUtils.getTypefaceFromSetting(
                        "font_menu",
                        "fonts"));
        mTypefaces.put("subtitle",
                mAssetUtils.getTypefaceFromSetting(
                        "font_menu_subtitle",
                        "fonts"));
        mTextSizes.put("title",
                mAssetUtils.getTextSizeFromSetting("font_menu"));
        mTextSizes.put("subtitle",
                mAssetUtils.getTextSizeFromSetting("font_menu_subtitle"));
        mColors.put("title_normal",
                mAssetUtils.getColorFromSetting("color_menu_text"));
        mColors.put("subtitle_normal",
                mAssetUtils.getColorFromSetting("color_menu_subtitle"));
        mColors.put("title_selected",
                mAssetUtils.getColorFromSetting("color_menu_text_selected"));
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        ViewHolder holder = (ViewHolder) view.getTag();

        // The columns are read by position: INDEX_TEXT is the title and INDEX_TITLE is the subtitle. The query that
        // feeds this cursor must keep that column order.
        String title = cursor.getString(NoteTableMetaData.INDEX_TEXT);
        String subtitle = cursor.getString(NoteTableMetaData.INDEX_TITLE);

        // The cast holds only when holder.layout is the row's root, which carries the AbsListView
        // params the ListView generated at inflate.
        if (mSizes.get("layout_height") > 0)
        {
            AbsListView.LayoutParams params =
                    (AbsListView.LayoutParams) holder.layout.getLayoutParams();
            params.width = AbsListView.LayoutParams.MATCH_PARENT;
            params.height =  mSizes.get("layout_height");

            holder.layout.setLayoutParams(params);
        }

        // Every row gets the same shared background and icon drawables from the map.
        holder.layout.setBackgroundDrawable(
                mDrawables.get("layout_background"));
        holder.iconImageView.setImageDrawable(mDrawables.get("notes_icon"));
        holder.titleTextView.setText(title);
        holder.subtitleTextView.setText(subtitle);

        Typeface titleTypeface = mTypefaces.get("title");
        Typeface subtitleTypeface = mTypefaces.get("subtitle");

        if (titleTypeface != null)
        {
            holder.titleTextView.setTypeface(titleTypeface);
        }

        if (subtitleTypeface != null)
        {
            holder.subtitleTextView.setTypeface(subtitleTypeface);
        }

        // Text sizes and colors are unboxed here, so initAssets must have put each of these keys.
        float titleTextSize = mTextSizes.get("title");
        if (titleTextSize > 0)
        {
            holder.titleTextView.setTextSize(titleTextSize);
        }

        float subtitleTextSize = mTextSizes.get("subtitle");
        if (subtitleTextSize > 0)
        {
            holder.subtitleTextView.setTextSize(subtitleTextSize);
        }

        int normalTitleColor = mColors.get("title_normal");
        int normalSubtitleColor = mColors.get("subtitle_normal");
        int selectedColor = mColors.get("title_selected");

        // Colors change only when both normal colors are non-zero. If either is 0, the row keeps
        // whatever colors its layout or an earlier bind gave it.
        if (normalTitleColor != 0 && normalSubtitleColor != 0)
        {
            if (selectedColor == 0)
            {
                holder.titleTextView.setTextColor(normalTitleColor);
                holder.subtitleTextView.setTextColor(normalSubtitleColor);
            }
            else
            {
                // Title and subtitle share the selected color but keep their own normal colors.
                // The empty state set matches everything, so it stays last as the fallback after
                // pressed and selected.
                ColorStateList titleStates = new ColorStateList(
                        new int[][]{
                                new int[] { android.R.attr.state_pressed},
                                new int[] { android.R.attr.state_selected},
                                new int[] {}
                        },
                        new int[] {
                                selectedColor,
                                selectedColor,
                                normalTitleColor}
                );
                ColorStateList subtitleStates = new ColorStateList(
                        new int[][]{
                                new int[] { android.R.attr.state_pressed},
                                new int[] { android.R.attr.state_selected},
                                new int[] {}
                        },
                        new int[] {
                                selectedColor,
                                selectedColor,
                                normalSubtitleColor}
                );
                holder.titleTextView.setTextColor(titleStates);
                holder.subtitleTextView.setTextColor(subtitleStates);
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        int layoutResource = R.layout.lap_menu_list_item_note;

        // Inflates with the context stored by the constructor rather than the one passed to this
        // method.
        View view = LayoutInflater.from(mContext).
                inflate(layoutResource, parent, false);

        ViewHolder holder = new ViewHolder();

        // bindView reads all four views from the tag, so the note layout is searched for each of
        // these ids.
        holder.layout = (RelativeLayout) view.findViewById(R.id.lap_list_item_layout);
        holder.iconImageView = (ImageView) view.findViewById(R.id.lap_note_menu_icon);
        holder.titleTextView = (TextView) view.findViewById(R.id.lap_menu_title);
        holder.subtitleTextView = (TextView) view.findViewById(R.id.lap_menu_subtitle);

        view.setTag(holder);

        return view;
    }
}
