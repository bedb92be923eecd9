/*
 * Binds menu rows from a cursor to list rows of three kinds (section headers, info rows and menu
 * items), choosing the kind for each row from its parent and action columns. The constructor loads
 * fixed assets once into keyed maps: drawables, typefaces, text sizes, colors and a row height in
 * pixels. bindView reads those maps back for each row. newView inflates one layout per kind and
 * keeps the child views in a ViewHolder on the view's tag, which bindView reads, so bindView needs
 * a view that newView made. isEnabled stops sections, info rows and rows with an empty action from
 * taking clicks.
 */
package com.valvifen.android.lap.adapter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvifen.android.lap.R;
import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.provider.BundleProvider;
import com.valvifen.android.lap.utils.AssetUtils;
import com.valvifen.android.lap.utils.ObjectMap;
import com.valvifen.android.lap.view.InfoImageView;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An adapter for displaying a sub-menu list. The class is generic in the sense that the
 * choosen layout for the sub-menu should contain the views mentioned in the ViewHolder class
 * and handle their presence. Illegal state will not be guarded.
 * 
 */
public class SubMenuAdapter extends BaseCursorAdapter {
    private static final String LOG_TAG = "SubMenuAdapter";

    /**
     * Row kinds returned by getItemViewType; they run from 0 to TYPE_COUNT - 1, the range the list
     * needs in order to recycle views by kind.
     */
    public static final int TYPE_SECTION = 0;
    public static final int TYPE_INFO = 1;
    public static final int TYPE_MENU_ITEM = 2;
    private static final int TYPE_COUNT = 3;

    /**
     * Kept for asset loading and for the bundle and package lookups made later in bindView.
     */
    private Context mContext;
    // Cached assets
    private final ObjectMap<String, Drawable> mDrawables = new ObjectMap<String, Drawable>();
    private final ObjectMap<String, Typeface> mTypefaces = new ObjectMap<String, Typeface>();
    private final ObjectMap<String, Integer> mColors = new ObjectMap<String, Integer>();
    private final ObjectMap<String, Float> mTextSizes = new ObjectMap<String, Float>();
    /**
     * Holds only "layout_height", the menu item row height in pixels; a value of zero or less
     * makes menu items wrap their content.
     */
    private final ObjectMap<String, Integer> mSizes = new ObjectMap<String, Integer>();
    private AssetUtils mAssetUtils;

    /**
     * Instantiates a new sub-menu adapter.
     * 
     * @param context The context
     * @param c The cursor
     * @param flags The flags as by <code>CursorAdapter(Context context, Cursor c, int flags)</code>
     */
    public SubMenuAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mContext = context;
        mAssetUtils = new AssetUtils(context);
        // Runs last because it reads both mContext and mAssetUtils, which must already be set.
        initAssets();
    }

    /**
     * Initializes the asset information that are not dynamic to the layout.
     */
    private void initAssets() {
        // Max layout size   
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // Converts the configured height from dp to pixels with the screen density; for example,
        // 44 dp at density 2.0 gives 88 px.
        int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                mAssetUtils.getSizeFromSetting("size_menu_item_height"), dm));
        mSizes.put("layout_height", Math.round(size));

        mDrawables.put("section_background",
                mAssetUtils.getAssetDrawable("menu_section_background@2x.png", "gui"));
        mDrawables.put("menu_item_background",
                mAssetUtils.getAssetDrawable("menu_item_background@2x.png", "gui"));
        // Sections use the "section_title" entries and menu items use the "title" entries;
        // bindView picks the set by row kind.
        mTypefaces.put("section_title", mAssetUtils.getTypefaceFromSetting("font_menu_section", "fonts"));
        mTypefaces.put("title", mAssetUtils.getTypefaceFromSetting("font_menu", "fonts"));
        mTextSizes.put("section_title", mAssetUtils.getTextSizeFromSetting("font_menu_section"));
        mTextSizes.put("title", mAssetUtils.getTextSizeFromSetting("font_menu_main_items"));
        mColors.put("section_title", mAssetUtils.getColorFromSetting("color_section_title"));
        mColors.put("title_normal", mAssetUtils.getColorFromSetting("color_menu_text"));
        mColors.put("title_selected", mAssetUtils.getColorFromSetting("color_menu_text_selected"));
    }

    /**
     * Gets the item view type for the row the cursor points at.
     * 
     * @param c The cursor
     * @return The associated type
     */
    private int getItemViewTypeForCursor(Cursor c) {
        // A null cursor counts as a section, so newView then falls back to the section layout.
        if (c == null) {
            return TYPE_SECTION;
        }
        
        int parent = c.getInt(c.getColumnIndex("parent"));
        String action = c.getString(c.getColumnIndex("action"));
        
        // Types
        if (!TextUtils.isEmpty(action) && action.equalsIgnoreCase("info")) {
            // The action is checked before the parent, so a row whose action is "Info" in any
            // letter case is an info row even when its parent is 0; otherwise parent 0 gives a
            // section and any other parent gives a menu item.
            return TYPE_INFO;
        } else if (parent == 0) {
            return TYPE_SECTION;
        } else {
            return TYPE_MENU_ITEM;
        }
    }
    
    /* (non-Javadoc)
     * @see com.valvifen.android.lap.adapter.BaseCursorAdapter#getItemViewType(int)
     */
    @Override
    public int getItemViewType(int position) {
        // Classifies the row from the item at that position, cast to a Cursor, using the same rule
        // as newView and bindView.
        return getItemViewTypeForCursor((Cursor)getItem(position));
    }
    
    /* (non-Javadoc)
     * @see android.widget.AdapterView.Adapter#areAllItemsEnabled()
     */
    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each row.
        return false;
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.Adapter#isEnabled(int)
     */
    @Override
    public boolean isEnabled(int position) {
        Cursor cursor = (Cursor) getItem(position);
        int type = getItemViewTypeForCursor(cursor);
        String action = cursor.getString(cursor.getColumnIndex("action"));
        // An empty or null action disables a row of any kind; menu items without an action are
        // also drawn dimmed in bindView.
        if (TextUtils.isEmpty(action))
            return false;
        return type != TYPE_INFO && type != TYPE_SECTION;
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.Adapter#getViewTypeCount()
     */
    @Override
    public int getViewTypeCount() {
        // Must match the number of distinct values getItemViewType can return.
        return TYPE_COUNT;
    }

    /* (non-Javadoc)
     * @see android.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // These defaults stand for "not set": the steps at the end of the method skip a null
        // drawable or typeface, a size of zero or less and a color of 0. Row kinds that leave a
        // value unset keep what the layout or a recycled view already had.
        Drawable background = null;
        Typeface typeface = null;
        int normalColor = 0;
        int selectedColor = 0;
        float textSize = 0;
        ViewHolder holder = (ViewHolder) view.getTag();
        String title = cursor.getString(cursor.getColumnIndex("title"));
        String action = cursor.getString(cursor.getColumnIndex("action"));
        String icon = cursor.getString(cursor.getColumnIndex("icon"));
        String value = cursor.getString(cursor.getColumnIndex("value"));
        int type = getItemViewTypeForCursor(cursor);

        // Only a "dynamic_title" row whose value is "version" has its placeholders filled in;
        // a null value is treated as no match.
        if (!TextUtils.isEmpty(action) && action.equalsIgnoreCase("dynamic_title") && "version".equalsIgnoreCase(value)) {
            // Fills placeholders in the title; the bundle's updated date is formatted as
            // yyyy-MM-dd in UTC, so the day shown does not depend on the device's time zone.
            LapBundle bundle = BundleProvider.getActiveLapBundle(mContext); 
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            if (!TextUtils.isEmpty(simpleDateFormat.format(bundle.getUpdatedDate()))){
            	title = title.replace("%download_date%", simpleDateFormat.format(bundle.getUpdatedDate()));
            } else {
            	title = title.replace("%download_date%", "<NO_INSTALL_DATE>");
            }
	    	
            try {
		    	// Flags of 0 ask for basic package data; only versionName is read from it.
		    	PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		    	if (packageInfo != null && !TextUtils.isEmpty(packageInfo.versionName)) {
		    		title = title.replace("%a_version%", packageInfo.versionName);
		    	} else {
		    		title = title.replace("%a_version%", "<NO_APP_VER>");
		    	}
			} catch (PackageManager.NameNotFoundException e) {
				Log.w(LOG_TAG, "Unable to get package info for app", e);
				title = title.replace("%a_version%", "<NO_APP_VER>");
			}
	    	
	    	// The two remaining placeholders are replaced with fixed literals.
	    	title = title.replace("%b_version%", Integer.toString(7));
	    	title = title.replace("%c_version%", "1.4.7");
            holder.titleTextView.setText(title);
    	} else {
    		holder.titleTextView.setText(title);
    	}
        
        // The row's own layout params are changed in place and set again in each branch, so the
        // height always follows the current row kind.
        AbsListView.LayoutParams params = (AbsListView.LayoutParams) holder.layout.getLayoutParams();
        
        // Item type
        if (type == TYPE_SECTION) {
            // Visibility is set both ways because a recycled view may have been hidden for an
            // earlier row; a section with an empty title takes no space.
            if (TextUtils.isEmpty(title))
                view.setVisibility(View.GONE);
            else
                view.setVisibility(View.VISIBLE);
            background = mDrawables.get("section_background");
            typeface = mTypefaces.get("section_title");
            textSize = mTextSizes.get("section_title");
            normalColor = mColors.get("section_title");
            params.width = AbsListView.LayoutParams.MATCH_PARENT;
            params.height = AbsListView.LayoutParams.WRAP_CONTENT;
            holder.layout.setLayoutParams(params);
        } else if (type == TYPE_MENU_ITEM) {
            // Alpha is reset to 1 for rows with an action, so a recycled dimmed view does not stay
            // dimmed.
            if (TextUtils.isEmpty(action))
                holder.titleTextView.setAlpha(0.5f);
            else
                holder.titleTextView.setAlpha(1f);

            background = mDrawables.get("menu_item_background");
            typeface = mTypefaces.get("title");
            textSize = mTextSizes.get("title");
            normalColor = mColors.get("title_normal");
            selectedColor = mColors.get("title_selected");
            
            // Icon
            if (!TextUtils.isEmpty(icon)) {
                holder.iconImageView.setVisibility(View.VISIBLE);
            // The icon name is looked up in the cached drawables first; if it is not found, the
            // drawable is loaded from the gui assets on each bind and is not stored.
            if (mDrawables.containsKey(icon)) {
                   holder.iconImageView.setImageDrawable(mDrawables.get(icon));
               } else {
                   holder.iconImageView.setImageDrawable(mAssetUtils.getAssetDrawable(icon, "gui"));
               }
            } else {
                holder.iconImageView.setVisibility(View.GONE);
            }
            
            params.width = AbsListView.LayoutParams.MATCH_PARENT;
            // A positive cached height fixes the row height; otherwise the row wraps its content.
            if (mSizes.get("layout_height") > 0)
                params.height = mSizes.get("layout_height");
            else
                params.height = AbsListView.LayoutParams.WRAP_CONTENT;
            holder.layout.setLayoutParams(params);
        } else if (type == TYPE_INFO) {
            // Info rows reuse the section text size but keep the default font, color and
            // background, because background, typeface and normalColor stay unset.
            textSize = mTextSizes.get("section_title");
            
      		// An info row is shown only when its value names a drawable that loads; with an empty
      		// value the whole row and its two child views are hidden.
      		if (!TextUtils.isEmpty(value)) {
      			Drawable infoDrawable = mAssetUtils.getAssetDrawable(value, "gui");
    			if (infoDrawable != null) {
    				view.setVisibility(View.VISIBLE);
    				holder.titleTextView.setVisibility(View.VISIBLE);
    				holder.infoImageView.setVisibility(View.VISIBLE);
      				holder.infoImageView.setImageDrawable(infoDrawable);
    			} else {
    				holder.infoImageView.setVisibility(View.GONE);
    				holder.titleTextView.setVisibility(View.GONE);
    			}
      		} else {
      			view.setVisibility(View.GONE);
      			holder.infoImageView.setVisibility(View.GONE);
      			holder.titleTextView.setVisibility(View.GONE);
      		}
      		
            params.width = AbsListView.LayoutParams.MATCH_PARENT;
            params.height = AbsListView.LayoutParams.WRAP_CONTENT;
            holder.layout.setLayoutParams(params);
        }
        
        // The background is only replaced when set, so info rows keep their layout's background.
        if (background != null) {
            holder.layout.setBackgroundDrawable(background);
        }
        
        // Font
        if (typeface != null) {
            holder.titleTextView.setTypeface(typeface);
        }
        
        // Size
        if (textSize > 0) {
            holder.titleTextView.setTextSize(textSize);
        }
        
        // Color
        if (normalColor != 0) {
            // With no selected color, one plain color is set. Otherwise the list takes the first
            // matching state: pressed or selected gives the selected color, and the empty state
            // set matches every other state and gives the normal color.
            if (selectedColor == 0) {
                holder.titleTextView.setTextColor(normalColor);
            } else {
                ColorStateList csl = new ColorStateList(new int[][] {{ android.R.attr.state_pressed }, { android.R.attr.state_selected }, new int[]{}}, new int[] { selectedColor, selectedColor, normalColor });
                holder.titleTextView.setTextColor(csl);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.valvifen.android.lap.adapter.BaseCursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = null;
        
        // Uses the same classification as getItemViewType, so a view recycled for a row always
        // comes from that row kind's layout.
        switch (getItemViewTypeForCursor(cursor)) {
        case TYPE_SECTION:
            view = LayoutInflater.from(context).inflate(R.layout.lap_menu_list_item_section, parent, false);
            break;
        case TYPE_INFO:
            view = LayoutInflater.from(context).inflate(R.layout.lap_menu_list_item_info, parent, false);
            break;
        case TYPE_MENU_ITEM:
        default:
           view = LayoutInflater.from(context).inflate(R.layout.lap_menu_list_item, parent, false);
           break;
        }

        // findViewById gives null for an id a layout lacks, so each layout must hold the views
        // that its row kind's branch in bindView uses.
        ViewHolder holder = new ViewHolder();
        holder.layout = (LinearLayout) view.findViewById(R.id.lap_list_item_layout);
        holder.iconImageView = (ImageView) view.findViewById(R.id.lap_menu_icon);
        holder.titleTextView = (TextView) view.findViewById(R.id.lap_menu_title);
        holder.infoImageView = (InfoImageView) view.findViewById(R.id.lap_menu_info_image_view);
        view.setTag(holder);
 
        return view;
    }

    /* Static class to optimize view finding (the "holder").
     */
    private static class ViewHolder {
        /**
         * Filled once in newView and read from the view's tag in bindView, which avoids a view
         * search on every bind.
         */
        LinearLayout layout;
        ImageView iconImageView;
        TextView titleTextView;
        InfoImageView infoImageView;
    }
}
