/*
 * Holds the lists that describe the documents to open. The assert expects exactly one of uris and
 * dataProviders to be non-null, but it runs only when assertions are enabled; titles and paths are
 * stored as given.
 */
package com.pspdfkit.framework.document;

import android.net.Uri;

import com.pspdfkit.document.providers.DataProvider;

import java.util.ArrayList;

public class DocumentSources {
    public final ArrayList<Uri> uris;
    public final ArrayList<String> paths;
    /**
     * Unlike the other lists, titles can be replaced after construction.
     */
    public ArrayList<String> titles;
    public final ArrayList<DataProvider> dataProviders;
    public DocumentSources(ArrayList<Uri> uris, ArrayList<DataProvider> dataProviders, ArrayList<String> titles, ArrayList<String> paths) {
        assert (uris != null && dataProviders == null) || (uris == null && dataProviders != null);
        this.uris = uris;
        this.titles = titles;
        this.paths = paths;
        this.dataProviders = dataProviders;
    }
}
