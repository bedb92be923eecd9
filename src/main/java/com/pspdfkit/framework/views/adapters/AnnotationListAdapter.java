/*
 * Backs a list of annotations grouped under page header rows. The constructor flattens the given
 * annotations into items, inserting a header row whenever an annotation's page number differs from
 * the previous one's. getView then renders either kind of row through a cached view holder,
 * telling headers apart by their null annotation. The public color fields are read on each getView
 * call, so changes show on the next redraw.
 */
package com.pspdfkit.framework.views.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pspdfkit.R;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.framework.utilities.AnnotationResources;
import com.pspdfkit.framework.utilities.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class AnnotationListAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private List<AnnotationListItem> items;

    public int titleColor;
    public int infoColor;

    public AnnotationListAdapter(Context context, List<Annotation> annotations) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // Worst case is one header per annotation: three annotations on three different pages give
        // six items.
        this.items = new ArrayList<>(annotations.size() * 2);
        rebuildItems(annotations);
    }

    private void rebuildItems(List<Annotation> annotations) {
        items.clear();
        // Starts at -1, so the first annotation gets a header for any non-negative page number.
        int lastPage = -1;
        // Headers follow runs, not distinct pages: pages 0, 0, 1, 0 give header 0, two rows,
        // header 1, one row, then header 0 again.
        for (Annotation annotation : annotations) {
            if (annotation.getPageNumber() != lastPage) {
                lastPage = annotation.getPageNumber();
                items.add(new AnnotationListItem(lastPage));
            }
            items.add(new AnnotationListItem(annotation));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getRow(position);
    }

    public AnnotationListItem getRow(int position) {
        // Out-of-range positions give null here, whereas getView reads items directly.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids do not follow items across a rebuild.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Reuse an existing view, if available.
        AnnotationViewHolder holder;
        if (view == null) {
            // Inflated without a parent, so layout params from the root of the XML are not
            // applied.
            view = inflater.inflate(R.layout.pspdf__outline_pager_annotation_list_item, null);
            holder = new AnnotationViewHolder(view);
            view.setTag(holder);
        } else {
            // The holder was set as the tag when the view was created, so a recycled view must
            // come from this adapter.
            holder = (AnnotationViewHolder) view.getTag();
        }

        AnnotationListItem item = items.get(position);

        // Configure the view.
        Annotation annotation = item.annotation;
        if (annotation != null) {
            holder.icon.setVisibility(View.VISIBLE);
            Integer annotationIcon = AnnotationResources.getAnnotationIcon(annotation);
            // If no icon exists, any icon and tint left from a recycled row are cleared.
            if (annotationIcon != null) {
                Drawable icon = ContextCompat.getDrawable(context, annotationIcon);
                holder.icon.setImageDrawable(icon);
                // The icon is tinted with the annotation's own color.
                holder.icon.setColorFilter(annotation.getColor());
            } else {
                holder.icon.setImageDrawable(null);
                holder.icon.clearColorFilter();
            }

            holder.titleView.setText(item.title);

            String author = annotation.getCreator();
            Date date = annotation.getCreatedDate();
            String dateString = null;
            String timeString = null;
            if (date != null) {
                dateString = DateFormat.getMediumDateFormat(context).format(date);
                timeString = DateFormat.getTimeFormat(context).format(date);
            }

            // The info line is hidden only when author, date and time are all empty.
            if (TextUtils.isEmpty(author) && TextUtils.isEmpty(dateString) && TextUtils.isEmpty(timeString)) {
                holder.infoView.setVisibility(View.GONE);
            } else {
                holder.infoView.setVisibility(View.VISIBLE);
                holder.infoView.setText(StringUtils.join(", ", author, dateString, timeString));
                holder.infoView.setTextColor(infoColor);
            }
        } else {
            holder.icon.setVisibility(View.GONE);
            holder.infoView.setVisibility(View.GONE);
            // Header rows show the page index plus one, so page index 0 is labelled as page 1.
            holder.titleView.setText(context.getString(R.string.pspdf__annotation_list_page, item.pageIndex + 1));
        }

        // The title color applies to header and annotation rows alike.
        holder.titleView.setTextColor(titleColor);

        return view;
    }

    /**
     * Inner non-static class so the annotation constructor can use the adapter's context to build
     * the label.
     */
    public final class AnnotationListItem {
        public int pageIndex;
        public Annotation annotation;
        public String title;

        public AnnotationListItem(Annotation annotation) {
            this.pageIndex = annotation.getPageNumber();
            this.annotation = annotation;
            this.title = AnnotationResources.getAnnotationLabel(context, annotation);
        }

        /**
         * Header constructor; annotation and title stay null.
         */
        public AnnotationListItem(int pageIndex) {
            this.pageIndex = pageIndex;
            this.annotation = null;
        }
    }

    /**
     * Caches the three child views of a row so recycled rows skip findViewById.
     */
    final class AnnotationViewHolder {
        ImageView icon;
        TextView titleView;
        TextView infoView;

        public AnnotationViewHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.pspdf__annotation_list_item_icon);
            titleView = (TextView) view.findViewById(R.id.pspdf__annotation_list_item_title);
            infoView = (TextView) view.findViewById(R.id.pspdf__annotation_list_item_info);
        }
    }
}
