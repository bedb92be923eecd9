/*
 * A list of the document's outline that is one of the PSPDFView side views. setDocument must come
 * before show: it stores the event bus and installs an adapter over the outline, and show does
 * nothing while there is no adapter. A tap looks up the element at that row, posts its action on
 * the bus as an ExecuteAction command and hides the list. show and hide tell the registered
 * visibility listeners only when the displayed state actually flips.
 */
package com.pspdfkit.ui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pspdfkit.configuration.PSPDFConfiguration;
import com.pspdfkit.configuration.theming.OutlineThemeConfiguration;
import com.pspdfkit.document.OutlineElement;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.events.Commands;
import com.pspdfkit.events.EventBus;
import com.pspdfkit.framework.views.adapters.OutlineListAdapter;
import com.pspdfkit.listeners.OnVisibilityChangedListener;
import com.pspdfkit.listeners.OnVisibilityChangedListenerManager;

/**
 * The document outline as a list; choosing an entry runs its action and closes the list.
 */
public class PSPDFOutlineView extends ListView implements PSPDFViews.PSPDFView, AdapterView.OnItemClickListener {

    private final OnVisibilityChangedListenerManager listeners = new OnVisibilityChangedListenerManager();
    private final OutlineThemeConfiguration themeConfiguration;
    private EventBus eventBus;
    /**
     * Displayed state kept apart from the View visibility; show and hide change it only on a real
     * change, so listeners hear once per change.
     */
    private boolean isDisplayed;

    public PSPDFOutlineView(Context context, OutlineThemeConfiguration themeConfiguration) {
        super(context);
        // A null theme falls back to one built with the context's defaults.
        this.themeConfiguration = themeConfiguration != null ? themeConfiguration : new OutlineThemeConfiguration.Builder(context).build();
        setBackgroundColor(this.themeConfiguration.getBackgroundColor());
        // A selector of 0 counts as none set, so the ListView keeps its default selector.
        if (this.themeConfiguration.getListSelector() != 0) {
            setSelector(this.themeConfiguration.getListSelector());
        }
        setOnItemClickListener(this);
        // Starts out hidden until show() is called.
        setVisibility(View.GONE);
    }

    @Override
    public PSPDFViews.Type getPSPDFViewType() {
        return PSPDFViews.Type.VIEW_OUTLINE;
    }

    @Override
    public boolean isDisplayed() {
        return isDisplayed;
    }

    @Override
    public void show() {
        // Before setDocument, or after clearDocument, there is no adapter and nothing to list, so
        // showing is refused.
        if (isDisplayed || getAdapter() == null) {
            return;
        }
        isDisplayed = true;
        setVisibility(View.VISIBLE);
        listeners.onShow(this);
    }

    @Override
    public void hide() {
        if (!isDisplayed) {
            return;
        }
        isDisplayed = false;
        setVisibility(View.GONE);
        listeners.onHide(this);
    }

    @Override
    public void setDocument(PSPDFDocument document, PSPDFConfiguration configuration, EventBus eventBus) {
        this.eventBus = eventBus;
        final OutlineListAdapter adapter = new OutlineListAdapter(getContext(), document.getOutline());
        adapter.defaultTextColor = themeConfiguration.getDefaultTextColor();
        setAdapter(adapter);
    }

    @Override
    public void clearDocument() {
        // Hidden first, so listeners hear of the hide while the list still has its adapter.
        hide();
        setAdapter(null);
        eventBus = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final OutlineElement element = ((OutlineListAdapter) getAdapter()).getElement(position);
        // An entry with no action, or a tap after clearDocument has dropped the bus, only closes
        // the list.
        if (element.getAction() != null && eventBus != null) {
            eventBus.post(new Commands.ExecuteAction(element.getAction()));
        }
        hide();
    }

    @Override
    public void addOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        listeners.addOnVisibilityChangedListener(listener);
    }

    @Override
    public void removeOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        listeners.removeOnVisibilityChangedListener(listener);
    }
}
