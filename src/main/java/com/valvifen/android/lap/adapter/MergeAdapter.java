package com.valvifen.android.lap.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows several adapters and single views one after another in one list. The view types of a
 * piece start after the view type counts of the pieces before it, so with a menu adapter (2 types),
 * a section view, an empty view and the bookmarks adapter, the bookmark rows have type 4.
 * Pieces must all be added before the adapter is given to the list.
 */
public class MergeAdapter extends BaseAdapter {

    private final List<ListAdapter> mPieces = new ArrayList<>();

    private final DataSetObserver mPieceObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    /**
     * A single view as a piece; an inactive view has no row.
     */
    private static class ViewPiece extends BaseAdapter {
        final View mView;
        boolean mActive = true;

        ViewPiece(View view) {
            mView = view;
        }

        @Override
        public int getCount() {
            return mActive ? 1 : 0;
        }

        @Override
        public Object getItem(int position) {
            return mView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return mView;
        }
    }

    public void addAdapter(ListAdapter adapter) {
        mPieces.add(adapter);
        adapter.registerDataSetObserver(mPieceObserver);
    }

    public void addView(View view) {
        mPieces.add(new ViewPiece(view));
    }

    public void setActive(View view, boolean isActive) {
        for (ListAdapter piece : mPieces) {
            if (piece instanceof ViewPiece && ((ViewPiece) piece).mView == view) {
                ((ViewPiece) piece).mActive = isActive;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * @return the piece that holds the row at the position in the merged list, or null
     */
    public ListAdapter getAdapter(int position) {
        for (ListAdapter piece : mPieces) {
            if (position < piece.getCount()) {
                return piece;
            }
            position -= piece.getCount();
        }
        return null;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (ListAdapter piece : mPieces) {
            count += piece.getCount();
        }
        return count;
    }

    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (ListAdapter piece : mPieces) {
            count += piece.getViewTypeCount();
        }
        return Math.max(count, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int typeOffset = 0;
        for (ListAdapter piece : mPieces) {
            if (position < piece.getCount()) {
                int type = piece.getItemViewType(position);
                return type < 0 ? type : typeOffset + type;
            }
            position -= piece.getCount();
            typeOffset += piece.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public Object getItem(int position) {
        ListAdapter piece = getAdapter(position);
        return piece == null ? null : piece.getItem(position - getStart(piece));
    }

    @Override
    public long getItemId(int position) {
        ListAdapter piece = getAdapter(position);
        return piece == null ? -1 : piece.getItemId(position - getStart(piece));
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        ListAdapter piece = getAdapter(position);
        return piece != null && piece.isEnabled(position - getStart(piece));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListAdapter piece = getAdapter(position);
        return piece.getView(position - getStart(piece), convertView, parent);
    }

    private int getStart(ListAdapter piece) {
        int start = 0;
        for (ListAdapter p : mPieces) {
            if (p == piece) {
                break;
            }
            start += p.getCount();
        }
        return start;
    }
}
