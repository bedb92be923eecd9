/*
 * Lists cursor rows by their "title" column and provides fast-scroll sections. A letter header is
 * shown above each row whose first character differs from the previous row's. Whether a position
 * starts a section is worked out lazily in bindView and cached in mCellStates. changeCursor
 * rebuilds both that cache and an AlphabetIndexer over the leading letters. Styling is loaded once
 * in the constructor into string-keyed maps.
 */
package com.valvifen.android.lap.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.valvifen.android.lap.R;
import com.valvifen.android.lap.utils.AssetUtils;
import com.valvifen.android.lap.utils.ObjectMap;

import java.util.Arrays;

public class IndexAdapter extends CursorAdapter implements SectionIndexer
{
	private static final String LOG_TAG = "IndexAdapter";

	private static final int STATE_UNKNOWN = 0;
	private static final int STATE_SECTIONED_CELL = 1;
	private static final int STATE_REGULAR_CELL = 2;

	/**
	 * One entry per cursor position: STATE_UNKNOWN until first bound, then sectioned or regular;
	 * the array must match the cursor's row count.
	 */
	private int[] mCellStates;
	private AlphabetIndexer mAlphaIndexer;

	private Context mContext;
	/**
	 * Scratch buffer reused for the previous row's title, so no string is allocated for that
	 * comparison.
	 */
	private final CharArrayBuffer mPrevTitle = new CharArrayBuffer(128);
	private final ObjectMap<String, Drawable> mDrawables = new ObjectMap<String, Drawable>();
	private final ObjectMap<String, Typeface> mTypefaces = new ObjectMap<String, Typeface>();
	private final ObjectMap<String, Integer> mColors = new ObjectMap<String, Integer>();
	private final ObjectMap<String, Float> mTextSizes = new ObjectMap<String, Float>();
	private final ObjectMap<String, Integer> mSizes = new ObjectMap<String, Integer>();
	private AssetUtils mAssetUtils;

	public IndexAdapter(Context context, Cursor c, int flags)
	{
		super(context, c, flags);

		mContext = context;

		// The constructor sizes the state cache but builds no indexer, so the SectionIndexer
		// methods return their defaults until changeCursor receives a non-null cursor.
		mCellStates = c == null ? null : new int[c.getCount()];

		mAssetUtils = new AssetUtils(context);

		initAssets();
	}

	private void initAssets()
	{
		mDrawables.put("layout_background", mAssetUtils.getAssetDrawable("menu_item_background_alt@2x.png", "menu_item_background@2x.png", "gui"));
		float dipHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mAssetUtils.getSizeFromSetting("size_menu_item_alt_height"),
		                                            mContext.getResources()
		                                                    .getDisplayMetrics());
		mSizes.put("layout_height", Math.round(dipHeight));

		mDrawables.put("layout_section_background", mAssetUtils.getAssetDrawable("menu_section_background@2x.png", "gui"));
		mTypefaces.put("section_title", mAssetUtils.getTypefaceFromSetting("font_menu_section", "fonts"));
		mTextSizes.put("section_title", mAssetUtils.getTextSizeFromSetting("font_menu_section"));
		mColors.put("section_title", mAssetUtils.getColorFromSetting("color_section_title"));

		mTypefaces.put("title", mAssetUtils.getTypefaceFromSetting("font_menu_alt", "font_menu", "fonts"));
		mTextSizes.put("title", mAssetUtils.getTextSizeFromSetting("font_menu_alt", "font_menu"));
		mColors.put("title_normal", mAssetUtils.getColorFromSetting("color_menu_text"));
		mColors.put("title_selected", mAssetUtils.getColorFromSetting("color_menu_text_selected"));
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		final int position = cursor.getPosition();
		final ViewHolder holder = (ViewHolder) view.getTag();

		// The title is copied into the holder's own buffer, so both the header letter and the full
		// title can be read from it after the cursor moves.
		int titleColumnIndex = cursor.getColumnIndex("title");
		// Store buffer in holder
		cursor.copyStringToBuffer(titleColumnIndex, holder.titleBuffer);
		// Initialize with base state
		int cellState = mCellStates[position];
		boolean sectionedCell = false;

		switch (cellState)
		{
			case STATE_UNKNOWN:
			{
				// The first row always starts a section. Otherwise the previous row's first
				// character is compared, case-sensitively, with this one's, and an empty title on
				// either side gives a regular cell. For the titles Apple, Avocado, Banana the rows
				// become sectioned, regular, sectioned.
				if (position == 0)
				{
					sectionedCell = true;
				}
				else
				{
					// Get the title of the previous entry
					cursor.moveToPosition(position - 1);
					cursor.copyStringToBuffer(titleColumnIndex, mPrevTitle);
					int prevTitleSize = mPrevTitle.sizeCopied;
					// If the first letter changes, it is a sectioned cell
					if (prevTitleSize > 0 && holder.titleBuffer.sizeCopied > 0)
					{
						sectionedCell = mPrevTitle.data[0] != holder.titleBuffer.data[0];
					}
					// Set cursor back where it was
					cursor.moveToPosition(position);
				}

				// Save the state
				mCellStates[position] = sectionedCell ? STATE_SECTIONED_CELL : STATE_REGULAR_CELL;
			}
			break;

			case STATE_SECTIONED_CELL:
			{
				sectionedCell = true;
			}
			break;

			// STATE_REGULAR_CELL keeps sectionedCell false.
			default:
				break;
		}

		// Only sizeCopied characters are used because the reused buffer may still hold characters
		// from a longer earlier title.
		String titleText = new String(Arrays.copyOfRange(holder.titleBuffer.data, 0, holder.titleBuffer.sizeCopied));
		holder.titleTextView.setText(titleText);

		// Do we need to see the little box saying what section we are in?
		if (sectionedCell)
		{
			// The header shows just the first character of the title, the same one compared above.
			holder.sectionTitleTextView.setText(holder.titleBuffer.data, 0, 1);
			holder.sectionLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.sectionLayout.setVisibility(View.GONE);
		}

		// Styling is reapplied on every bind because row views are recycled across positions.
		holder.sectionLayout.setBackgroundDrawable(mDrawables.get("layout_section_background"));

		holder.itemLayout.setBackgroundDrawable(mDrawables.get("layout_background"));

		if (mSizes.get("layout_height") > 0)
		{
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.itemLayout.getLayoutParams();
			lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
			lp.height = mSizes.get("layout_height");
			holder.itemLayout.setLayoutParams(lp);
		}

		if (mTypefaces.get("section_title") != null)
		{
			holder.sectionTitleTextView.setTypeface(mTypefaces.get("section_title"));
		}

		// This can be 0 if no size is specified in settings, just leave the size from the theme then.
		if (mTextSizes.get("section_title") > 0)
		{
			holder.sectionTitleTextView.setTextSize(mTextSizes.get("section_title"));
		}

		if (mColors.get("section_title") != 0)
		{
			holder.sectionTitleTextView.setTextColor(mColors.get("section_title"));
		}

		if (mTypefaces.get("title") != null)
		{
			holder.titleTextView.setTypeface(mTypefaces.get("title"));
		}

		// This can be 0 if no size is specified in settings, just leave the size from the theme then.
		if (mTextSizes.get("title") > 0)
		{
			holder.titleTextView.setTextSize(mTextSizes.get("title"));
		}

		// A color of 0 means none is set. Otherwise pressed, selected or focused rows get the
		// selected color, and any other state gets the normal color through the empty set, which
		// must stay last. An IllegalArgumentException while building or applying it is only
		// logged, so the previous color stays.
		if (mColors.get("title_normal") != 0)
		{
			try
			{
				if (mColors.get("title_selected") == 0)
				{
					holder.titleTextView.setTextColor(mColors.get("title_normal"));
				}
				else
				{
					int[][] states = new int[][] { new int[] { android.R.attr.state_pressed },
					                               new int[] { android.R.attr.state_selected },
					                               new int[] { android.R.attr.state_focused }, new int[0] };

					int[] colors = new int[] { mColors.get("title_selected"),
					                           mColors.get("title_selected"),
					                           mColors.get("title_selected"),
					                           mColors.get("title_normal") };

					ColorStateList colorStateList = new ColorStateList(states, colors);
					holder.titleTextView.setTextColor(colorStateList);
				}
			}
			catch (IllegalArgumentException ex)
			{
				Log.d(LOG_TAG, "Unable to parse color");
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		final View view = LayoutInflater.from(context)
		                                .inflate(R.layout.lap_list_item_index, parent, false);

		final ViewHolder holder = new ViewHolder();
		holder.itemLayout = (LinearLayout) view.findViewById(R.id.lap_index_list_item_layout);
		holder.sectionLayout = (LinearLayout) view.findViewById(R.id.lap_index_list_section_layout);
		holder.sectionTitleTextView = (TextView) view.findViewById(R.id.lap_index_list_section_title);
		holder.titleTextView = (TextView) view.findViewById(R.id.lap_topic_title);

		view.setTag(holder);

		return view;
	}

	/**
	 * Without an index, section lookups fall back to position and section 0.
	 */
	@Override
	public int getPositionForSection(final int section)
	{
		if (mAlphaIndexer != null)
			return mAlphaIndexer.getPositionForSection(section);

		return 0;
	}

	@Override
	public int getSectionForPosition(int position)
	{
		if (mAlphaIndexer != null)
			return mAlphaIndexer.getSectionForPosition(position);

		return 0;
	}

	@Override
	public Object[] getSections()
	{
		return mAlphaIndexer != null ? mAlphaIndexer.getSections() : null;
	}

	/**
	 * Builds the fast-scroll alphabet from the first letter of each non-empty title, skipping a
	 * letter only when it repeats the previous row's, then uppercases it: apple, avocado, banana
	 * give "AB". The state cache is reallocated because positions now refer to the new cursor. A
	 * null cursor leaves both untouched before CursorAdapter swaps it in and closes the old one.
	 */
	@Override
	public void changeCursor(Cursor cursor)
	{
		if (cursor != null)
		{
			// Build the index
			StringBuilder sb = new StringBuilder();

			cursor.moveToFirst();
			String prev = "";
			while (!cursor.isAfterLast())
			{
				String title = cursor.getString(cursor.getColumnIndex("title"));

				if (title.length() > 0)
				{
					String firstLetter = title.substring(0, 1);

					if (!firstLetter.equals(prev))
						sb.append(firstLetter);

					prev = firstLetter;
				}

				cursor.moveToNext();
			}

			String indexStr = sb.toString()
			                    .toUpperCase(); // TODO What if there are foreign chars etc?
			mAlphaIndexer = new AlphabetIndexer(cursor, cursor.getColumnIndex("title"), indexStr);
			mCellStates = new int[cursor.getCount()];
		}

		super.changeCursor(cursor);
	}

	private static class ViewHolder
	{
		public LinearLayout itemLayout;
		public LinearLayout sectionLayout;
		public TextView sectionTitleTextView;
		public TextView titleTextView;
		/**
		 * Owned by each row view, so a recycled view reuses its buffer across binds.
		 */
		public final CharArrayBuffer titleBuffer = new CharArrayBuffer(128);
	}
}
