/*
 * Shows a document outline tree as a flat, indented list. The constructor walks the tree
 * depth-first into items in display order, recording each element's depth and sibling index.
 * getView indents each row by depth times a 16dp step, colors it, and shows a page number for
 * go-to actions. defaultTextColor and usePageLabels are read on every getView call.
 */
package com.pspdfkit.framework.views.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pspdfkit.R;
import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.annotations.actions.ActionType;
import com.pspdfkit.annotations.actions.GoToAction;
import com.pspdfkit.document.OutlineElement;
import com.pspdfkit.framework.utilities.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public final class OutlineListAdapter extends BaseAdapter {

    private final ArrayList<OutlineItem> items;
    private final int indentStep;
    private final LayoutInflater inflater;

    public int defaultTextColor;
    public boolean usePageLabels;

    public OutlineListAdapter(Context context, List<OutlineElement> rootItems) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Per-level indent in pixels; a depth-2 entry gets a left padding of 32dp.
        indentStep = ViewUtils.dpToPx(context, 16);
        items = new ArrayList<>();

        for (int i = 0, size = rootItems.size(); i < size; i++) {
            // i is the element's position among the root entries.
            flattenOutline(items, rootItems.get(i), i, 0);
        }
    }

    private static void flattenOutline(
            List<OutlineItem> out,
            OutlineElement element,
            int index,
            int depth
    ) {
        String title = element.getTitle();
        // Returning before the recursion drops the whole subtree of an untitled element, not only
        // the element.
        if (title == null || title.length() == 0) {
            return;
        }

        // Pre-order: a parent is added before its children, so list order matches reading order of
        // the tree.
        out.add(new OutlineItem(element, index, depth));

        List<OutlineElement> children = element.getChildren();
        for (int i = 0, size = children.size(); i < size; i++) {
            flattenOutline(out, children.get(i), i, depth + 1);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getElement(position);
    }

    public OutlineElement getElement(final int position) {
        return items.get(position).element;
    }

    @Override
    public long getItemId(final int position) {
        // OutlineItem does not override hashCode, so this is the item's identity hash, constant
        // while the adapter holds the item.
        return items.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuse an existing view, if available.
        View outlineView;
        OutlineViewHolder holder;
        if (convertView == null) {
            // Inflated against the parent without attaching, so the layout params from the XML
            // root apply.
            outlineView = inflater.inflate(R.layout.pspdf__outline_pager_outline_list_item, parent, false);
            holder = new OutlineViewHolder(outlineView);
            outlineView.setTag(holder);
        } else {
            outlineView = convertView;
            holder = (OutlineViewHolder) outlineView.getTag();
        }

        OutlineItem item = items.get(position);

        // Configure the view.
        holder.titleView.setText(item.element.getTitle());
        // Only the left padding is set, to depth times indentStep; the other sides are set to
        // zero.
        holder.titleView.setPadding(item.depth * indentStep, 0, 0, 0);
        // A black element color counts as no color, so an entry that is explicitly black also gets
        // defaultTextColor.
        holder.titleView.setTextColor(
                item.element.getColor() != Color.BLACK ? item.element.getColor() : defaultTextColor
        );
        // A null family keeps the current font; the element's style value is used as the Typeface
        // style flags.
        holder.titleView.setTypeface(null, item.element.getStyle());

        // Handle page number.
        Action action = item.element.getAction();
        if (action != null && action.getType() == ActionType.GOTO) {
            holder.pageNumberView.setVisibility(View.VISIBLE);
            String pageLabel = null;
            OutlineElement element = item.element;
            Action action1 = element.getAction();
            if (action1 != null && action1.getType() == ActionType.GOTO) {
                // The page label is shown only when one exists and usePageLabels is on; otherwise
                // the zero-based page plus one is shown, so getPage() 4 displays 5.
                if (element.getPageLabel() == null || !usePageLabels) {
                    pageLabel = String.valueOf(((GoToAction) action1).getPage() + 1);
                } else {
                    pageLabel = element.getPageLabel();
                }
            }
            holder.pageNumberView.setText(pageLabel);
            holder.pageNumberView.setTextColor(
                    item.element.getColor() != Color.BLACK ? item.element.getColor() : defaultTextColor
            );
        } else {
            holder.pageNumberView.setVisibility(View.GONE);
        }

        return outlineView;
    }

    final static class OutlineViewHolder {
        public final TextView titleView;
        public final TextView pageNumberView;

        public OutlineViewHolder(View outlineView) {
            titleView = (TextView) outlineView.findViewById(R.id.pspdf__outline_text);
            pageNumberView = (TextView) outlineView.findViewById(R.id.pspdf__outline_page_number);
        }
    }

    static final class OutlineItem implements Comparable {
        public final OutlineElement element;
        public final int index;
        public final int depth;

        OutlineItem(OutlineElement element, int index, int depth) {
            this.element = element;
            this.index = index;
            this.depth = depth;
        }

        @Override
        public int compareTo(Object other) {
            OutlineItem that = (OutlineItem)other;
            // Orders by depth first, then by sibling index: any depth-0 item sorts before every
            // depth-1 item, and two items at depth 1 with indexes 3 and 1 give 3 - 1 = 2, putting
            // index 1 first.
            return this.depth == that.depth ? this.index - that.index : this.depth - that.depth;
        }
    }
}
