/*
 * Action holding a URI string given at construction and reporting URI as its type. toString embeds
 * the string exactly as stored.
 */
package com.pspdfkit.annotations.actions;

/**
 * Opens a URI.
 */
public class URIAction extends Action {

    private final String uri;

    public URIAction(String uri) {
        this.uri = uri;
    }

    @Override
    public ActionType getType() {
        return ActionType.URI;
    }

    public String getUri() {
        return uri;
    }

    @Override
    public String toString() {
        return "URIAction{uri=" + uri + "}";
    }
}
