/*
 * Binds bookmark rows from a cursor into menu list items styled by theme assets. Sizes, drawables,
 * fonts and colors are loaded once in the constructor into string-keyed maps. newView inflates a
 * row and attaches a ViewHolder, and bindView reuses that holder to apply the cached styling and
 * the row's "title" column.
 */
package com.valvifen.android.lap.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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

public class BookmarksAdapter extends BaseCursorAdapter
{
	public static final int TYPE_BOOKMARK = 4;

	private static final String LOG_TAG = "BookmarksAdapter";
	/**
	 * Style caches filled once by initAssets and only read afterwards; the keys are the strings
	 * used in bindView.
	 */
	private final ObjectMap<String, Drawable> mDrawables = new ObjectMap<String, Drawable>();
	private final ObjectMap<String, Typeface> mTypefaces = new ObjectMap<String, Typeface>();
	private final ObjectMap<String, Integer> mColors = new ObjectMap<String, Integer>();
	private final ObjectMap<String, Float> mTextSizes = new ObjectMap<String, Float>();
	private final ObjectMap<String, Integer> mSizes = new ObjectMap<String, Integer>();
	private Context mContext;
	private AssetUtils mAssetUtils;

	public BookmarksAdapter(Context context, Cursor c, int flags)
	{
		super(context, c, flags);
		mContext = context;

		mAssetUtils = new AssetUtils(context);

		initAssets();
	}

	private void initAssets()
	{
		// Converts the setting from dp to pixels, e.g. 48 at a display density of 2.0 gives 96 px;
		// a value of 0 leaves the row height from the layout.
		float dipHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mAssetUtils.getSizeFromSetting("size_menu_item_height"), mContext.getResources()
		                                                                                                                                    .getDisplayMetrics());
		mSizes.put("layout_height", Math.round(dipHeight));
		mDrawables.put("layout_background", mAssetUtils.getAssetDrawable("menu_item_background@2x.png", "gui"));

		mDrawables.put("bookmarks_icon", mAssetUtils.getAssetDrawable("menu_icon_bookmarks@2x.png", "gui"));

		mTypefaces.put("title", mAssetUtils.getTypefaceFromSetting("font_menu", "fonts"));
		mTextSizes.put("title", mAssetUtils.getTextSizeFromSetting("font_menu"));
		mColors.put("title_normal", mAssetUtils.getColorFromSetting("color_menu_text"));
		mColors.put("title_selected", mAssetUtils.getColorFromSetting("color_menu_text_selected"));
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		// The holder comes from the tag set in newView, so every view bound here must have been
		// created by this adapter.
		final ViewHolder holder = (ViewHolder) view.getTag();

		if (mSizes.get("layout_height") > 0)
		{
			// The cast holds when this layout is the row root, whose params are generated by the
			// list parent passed to inflate.
			AbsListView.LayoutParams lp = (AbsListView.LayoutParams) holder.layout.getLayoutParams();
			lp.width = AbsListView.LayoutParams.MATCH_PARENT;
			lp.height = mSizes.get("layout_height");
			holder.layout.setLayoutParams(lp);
		}

		// Set on every bind because row views are recycled across positions.
		holder.layout.setBackgroundDrawable(mDrawables.get("layout_background"));

		holder.iconImageView.setImageDrawable(mDrawables.get("bookmarks_icon"));

		String title = cursor.getString(cursor.getColumnIndex("title"));
		holder.titleTextView.setText(title);

		if (mTypefaces.get("title") != null)
		{
			holder.titleTextView.setTypeface(mTypefaces.get("title"));
		}

		// This can be 0 if no size is specified in settings, just leave the size from the theme then.
		if (mTextSizes.get("title") > 0)
		{
			holder.titleTextView.setTextSize(mTextSizes.get("title"));
		}

		// A color of 0 means unset and keeps the theme color; when only the normal color is set,
		// it is applied plainly.
		if (mColors.get("title_normal") != 0)
		{
			if (mColors.get("title_selected") == 0)
			{
				holder.titleTextView.setTextColor(mColors.get("title_normal"));
			}
			else
			{
				// The first matching state wins: pressed or selected rows get the selected color.
				// The empty state set matches anything, so it must stay last as the fallback to
				// the normal color.
				int[][] states = new int[][] { new int[] { android.R.attr.state_pressed },
				                               new int[] { android.R.attr.state_selected }, new int[0] };

				int[] colors = new int[] { mColors.get("title_selected"), mColors.get("title_selected"),
				                           mColors.get("title_normal") };

				ColorStateList colorStateList = new ColorStateList(states, colors);
				holder.titleTextView.setTextColor(colorStateList);
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		final View view = LayoutInflater.from(mContext)
		                                .inflate(R.layout.lap_menu_list_item_bookmark, parent, false);

		// Caching the child views in the tag spares a findViewById on each bind.
		final ViewHolder holder = new ViewHolder();
		holder.layout = (LinearLayout) view.findViewById(R.id.lap_list_item_layout);
		holder.iconImageView = (ImageView) view.findViewById(R.id.lap_bookmark_menu_icon);
		holder.titleTextView = (TextView) view.findViewById(R.id.lap_menu_title);

		view.setTag(holder);

		return view;
	}
	
	private static class ViewHolder
	{
		LinearLayout layout;
		ImageView iconImageView;
		TextView titleTextView;
	}
}
