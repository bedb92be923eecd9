/*
 * Adapts a cursor of menu rows into a ListView list of section headers and clickable menu items. A
 * row whose "parent" column is NULL is a section, and any other row is a menu item. That one test
 * sets the view type, the enabled state, the layout newView inflates and the styling bindView
 * applies. Backgrounds, fonts, text sizes, colors and the item height are read once from
 * AssetUtils settings into the map fields when the adapter is built. After that, bindView only
 * reads those maps, except that it adds each menu icon the first time one is needed.
 */
package com.valvifen.android.lap.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvifen.android.lap.R;
import com.valvifen.android.lap.utils.AssetUtils;
import com.valvifen.android.lap.utils.ObjectMap;

public class MainMenuAdapter extends BaseCursorAdapter
{
    private static final String LOG_TAG = "MainMenuAdapter";

    public static final int TYPE_SECTION = 0;
    public static final int TYPE_MENU_ITEM = 1;
    public static final int TYPE_COUNT = 2;

    private Context mContext;
    private AssetUtils mAssetUtils;

    /**
     * Each map is keyed by fixed names that initAssets fills in. mDrawables also gains one entry
     * per icon asset name the first time a menu item shows that icon.
     */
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
     * Holds the views that newView finds once and stores as the row's tag, so bindView can restyle
     * a recycled row without searching it again.
     */
    private static class ViewHolder
    {
        LinearLayout layout;
        ImageView iconImageView;
        TextView titleTextView;
    }

    public MainMenuAdapter(Context context, Cursor c, int flags)
    {
        super(context, c, flags);

        mContext = context;
        mAssetUtils = new AssetUtils(context);
        // initAssets runs last because it loads everything through the mAssetUtils built on the
        // line before.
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
        // applyDimension turns the dp setting into pixels for this screen: for example, 44 dp at a
        // density of 2.0 gives 88.0, stored as 88. A stored value of 0 or less makes bindView keep
        // the inflated height.
        mSizes.put("layout_height", Math.round(height));

        mDrawables.put("section_background",
                mAssetUtils.getAssetDrawable(
                        "menu_section_background@2x.png",
                        "gui"));
        mDrawables.put("menu_item_background",
                mAssetUtils.getAssetDrawable(
                        "menu_item_background@2x.png",
                        "gui"));

        mTypefaces.put("section_title",
                mAssetUtils.getTypefaceFromSetting(
                        "font_menu_section",
                        "fonts"));
        mTypefaces.put("title",
                mAssetUtils.getTypefaceFromSetting(
                        "font_menu_main_items",
                        "fonts"));

        mTextSizes.put("section_title",
                mAssetUtils.getTextSizeFromSetting("font_menu_section"));
        mTextSizes.put("title",
                mAssetUtils.getTextSizeFromSetting("font_menu_main_items"));

        mColors.put("section_title",
                mAssetUtils.getColorFromSetting("color_section_title"));
        mColors.put("title_normal",
                mAssetUtils.getColorFromSetting("color_menu_text"));
        mColors.put("title_selected",
                mAssetUtils.getColorFromSetting("color_menu_text_selected"));
    }

    /**
     * Sorts a row into one of the two view types by its parent column. A null cursor counts as a
     * menu item.
     */
    private int getItemViewTypeForCursor(Cursor cursor)
    {
        if (cursor == null) return TYPE_MENU_ITEM;

        int parentColumn = cursor.getColumnIndex("parent");
        int parent;

        if (cursor.isNull(parentColumn))
        {
            // Sections should have a value of NULL for the parent column.
            parent = TYPE_SECTION;
        }
        else
        {
            parent = TYPE_MENU_ITEM;
        }

        return parent;
    }

    /**
     * Two view types make the ListView keep recycled section views and menu item views apart.
     */
    @Override
    public int getViewTypeCount()
    {
        return TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Convert the position to a cursor.
        Cursor cursor = (Cursor) getItem(position);

        // The cast relies on getItem returning the cursor moved to that row.
        return getItemViewTypeForCursor(cursor);
    }

    /**
     * False makes the ListView ask isEnabled for each row, which is how section headers become
     * non-clickable.
     */
    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Convert the position to a cursor.
        Cursor cursor = (Cursor) getItem(position);

        // Only enable menu items.
        return (getItemViewTypeForCursor(cursor) != TYPE_SECTION);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        ViewHolder holder = (ViewHolder) view.getTag();

        // Both view types show the title column, which is looked up by name on each bind.
        String title = cursor.getString(cursor.getColumnIndex("title"));

        holder.titleTextView.setText(title);

        int type = getItemViewTypeForCursor(cursor);

        // These start as unset values. Each is applied below only if its branch filled it with
        // something non-null or non-zero, so a recycled view keeps its earlier styling for any
        // setting left unset.
        Drawable background = null;
        Typeface typeface = null;
        float textSize = 0;
        int normalColor = 0;
        int selectedColor = 0;

        if (type == TYPE_SECTION)
        {
            background = mDrawables.get("section_background");
            typeface = mTypefaces.get("section_title");
            // Unboxing the stored Float and Integer values needs initAssets to have put every key
            // read here.
            textSize = mTextSizes.get("section_title");
            normalColor = mColors.get("section_title");
        }
        else if (type == TYPE_MENU_ITEM)
        {
            background = mDrawables.get("menu_item_background");
            typeface = mTypefaces.get("title");
            textSize = mTextSizes.get("title");
            normalColor = mColors.get("title_normal");
            // Only menu items get a selected color. Sections keep 0, so they get a single plain
            // color below.
            selectedColor = mColors.get("title_selected");

            String icon = cursor.getString(cursor.getColumnIndex("icon"));
            if (!TextUtils.isEmpty(icon))
            {
                // A row with an empty icon has the image of its recycled view cleared below.
                if (mDrawables.containsKey(icon))
                {
                    holder.iconImageView.setImageDrawable(mDrawables.get(icon));
                }
                else
                {
                    Drawable drawable = mAssetUtils.getAssetDrawable(icon,
                            "gui");
                    // The drawable is cached under its asset name even when it is null, so each
                    // icon name is read from the assets at most once.
                    mDrawables.put(icon, drawable);
                    holder.iconImageView.setImageDrawable(drawable);
                }
            }
            else
            {
                holder.iconImageView.setImageDrawable(null);
            }

            // Only menu items get the configured height; sections keep the height of their
            // inflated layout.
            if (mSizes.get("layout_height") > 0)
            {
                // The cast holds only when holder.layout is the row's root, whose params the
                // ListView parent generated when newView inflated it.
                AbsListView.LayoutParams params =
                        (AbsListView.LayoutParams) holder.layout.getLayoutParams();
                params.width = AbsListView.LayoutParams.MATCH_PARENT;
                params.height = mSizes.get("layout_height");

                holder.layout.setLayoutParams(params);
            }
        }

        if (background != null)
        {
            holder.layout.setBackgroundDrawable(background);
        }

        if (typeface != null)
        {
            holder.titleTextView.setTypeface(typeface);
        }

        if (textSize > 0)
        {
            holder.titleTextView.setTextSize(textSize);
        }

        // A color of 0 is treated as unset, so fully transparent black cannot be applied.
        if (normalColor != 0)
        {
            if (selectedColor == 0)
            {
                holder.titleTextView.setTextColor(normalColor);
            }
            else
            {
                // ColorStateList picks the first state set that matches, and the empty set matches
                // every state, so it must stay last. A pressed or selected item shows
                // selectedColor; any other item shows normalColor.
                ColorStateList states = new ColorStateList(
                        new int[][]{
                                new int[] { android.R.attr.state_pressed},
                                new int[] { android.R.attr.state_selected},
                                new int[] {}
                        },
                        new int[] {
                                selectedColor,
                                selectedColor,
                                normalColor}
                );
                holder.titleTextView.setTextColor(states);
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        // The type chosen here must agree with getItemViewType so the ListView recycles this view
        // only into rows of the same type.
        int viewType = getItemViewTypeForCursor(cursor);
        int layoutResource;
        View view;

        switch (viewType)
        {
            case TYPE_SECTION:
                layoutResource = R.layout.lap_menu_list_item_section;
                view = LayoutInflater
                        .from(context)
                        .inflate(layoutResource, parent, false);
                break;

            case TYPE_MENU_ITEM:
                layoutResource = R.layout.lap_menu_list_item;
                view = LayoutInflater
                        .from(context)
                        .inflate(layoutResource, parent, false);
                break;

            default:
                return null;
        }

        ViewHolder holder = new ViewHolder();

        // Both layouts are searched for these ids, and bindView uses iconImageView only for menu
        // items.
        holder.layout = (LinearLayout) view.findViewById(R.id.lap_list_item_layout);
        holder.iconImageView = (ImageView) view.findViewById(R.id.lap_menu_icon);
        holder.titleTextView= (TextView) view.findViewById(R.id.lap_menu_title);

        view.setTag(holder);

        return view;
    }
}
