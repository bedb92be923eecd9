/*
 * Carries out PDF link actions for a document view. Page jumps become ShowPage commands on the
 * view's event bus, and URIs open in an in-app player or in another app. The constructor
 * subscribes to ExecuteAction commands on that bus, so posting one runs executeAction just like a
 * direct call. Named actions read the view's current page and page count, so they do nothing while
 * the view has no document.
 */
package com.pspdfkit.framework.document;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.annotations.actions.GoToAction;
import com.pspdfkit.annotations.actions.NamedAction;
import com.pspdfkit.annotations.actions.URIAction;
import com.pspdfkit.events.Commands;
import com.pspdfkit.events.EventBus;
import com.pspdfkit.framework.utilities.ClampUtils;
import com.pspdfkit.framework.utilities.PDFLog;
import com.pspdfkit.framework.views.document.DocumentView;
import com.pspdfkit.ui.PSPDFMediaDialog;
import com.pspdfkit.ui.PSPDFYouTubeActivity;

import rx.functions.Action1;

public final class ActionResolver {
    private static final String LOG_TAG = "PSPDFKit.ActionResolver";

    private final Context context;
    protected final DocumentView documentView;
    protected final EventBus eventBus;

    public ActionResolver(Context context, DocumentView documentView) {
        this.context = context;
        this.documentView = documentView;
        this.eventBus = documentView.getEventBus();
        // Each constructed resolver adds its own subscription; eventsWithType passes on only
        // ExecuteAction events, so the cast below holds.
        eventBus.eventsWithType(Commands.ExecuteAction.class).subscribe(new Action1() {
                @Override
                public final void call(Object event) {
                    executeAction(((Commands.ExecuteAction) event).action);
                }
            });
    }


    public final void executeAction(Action action) {
        switch (action.getType()) {
            case GOTO:
                // GOTO pages are posted as given, without the bounds that named actions apply.
                int page = ((GoToAction) action).getPage();
                eventBus.post(new Commands.ShowPage(page));
                break;
            case URI:
                final URIAction uriAction = (URIAction) action;
                // A URI action whose URI is null does nothing.
                if (uriAction.getUri() != null) {
                    String uri = uriAction.getUri();
                    // Internal pspdfkit:// links are opened inside the app.
                    if (uri.startsWith("pspdfkit://")) {
                        uri = uri.replace("pspdfkit://", "");
                        if (uri.contains("youtube.com/")) {
                            // Check if YouTube API is on classpath.
                            try {
                                // Class.forName throws ClassNotFoundException when the class can't
                                // be loaded; either caught exception falls through to the media
                                // dialog below.
                                Class.forName("com.pspdfkit.ui.PSPDFYouTubeActivity");
                                // Start new PSPDFYouTubeActivity.
                                final Intent youTubeIntent = new Intent(context, PSPDFYouTubeActivity.class);
                                youTubeIntent.putExtra("youtube_url", uri);
                                context.startActivity(youTubeIntent);
                                // Returning instead of breaking ends the method, so a started
                                // YouTube activity is not followed by the media dialog.
                                return;
                            } catch (ClassNotFoundException e) {
                                // YouTube dependency not found, try playing the video with PSPDFMediaDialog.
                                PDFLog.i(LOG_TAG, e, "YouTube API dependency not found, opening video with PSPDFMediaDialog.");
                            } catch (ActivityNotFoundException e) {
                                // PSPDFYouTubeActivity is not declared, try playing the video with PSPDFMediaDialog.
                                PDFLog.i(LOG_TAG, e, "PSPDFYouTubeActivity not found - make sure it's declared in manifest, opening video with PSPDFMediaDialog.");
                            }
                        }

                        // Start new PSPDFMediaDialog.
                        final Intent mediaDialogIntent = new Intent(context, PSPDFMediaDialog.class);
                        mediaDialogIntent.putExtra("PSPDFKit.URI", uri);
                        try {
                            context.startActivity(mediaDialogIntent);
                        } catch (ActivityNotFoundException e1) {
                            PDFLog.e(LOG_TAG, e1, "Activity PSPDFMediaDialog doesn't exist (make sure it's declared in manifest).");
                        }
                        // This break keeps internal URIs from also reaching the ACTION_VIEW intent
                        // below.
                        break;
                    }

                    // Any other URI goes to whichever app handles ACTION_VIEW for it; if none
                    // exists, the failure is only logged.
                    final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    try {
                        context.startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        PDFLog.e(LOG_TAG, e, "Could not find an activity to open " + uri);
                        break;
                    }
                }
                break;
            case NAMED:
                final NamedAction namedAction = (NamedAction) action;

                if (documentView.getDocument() != null) {
                    final int currentPage = documentView.getPage();
                    final int pageCount = documentView.getPageCount();
                    switch (namedAction.getNamedActionType()) {
                        case NEXTPAGE:
                        case GOFORWARD: {
                            // Example: on page 9 of 10, clamp gets (10, 0, 9); 0 and pageCount - 1
                            // bound every relative or parsed page here.
                            eventBus.post(new Commands.ShowPage(ClampUtils.clamp(currentPage + 1, 0, pageCount - 1)));
                            break;
                        }
                        case PREVIOUSPAGE:
                        case GOBACK: {
                            eventBus.post(new Commands.ShowPage(ClampUtils.clamp(currentPage - 1, 0, pageCount - 1)));
                            break;
                        }
                        case FIRSTPAGE: {
                            // Pages are zero-based, so 0 is the first page and pageCount - 1 the
                            // last.
                            eventBus.post(new Commands.ShowPage(0));
                            break;
                        }
                        case LASTPAGE: {
                            eventBus.post(new Commands.ShowPage(pageCount - 1));
                            break;
                        }
                        case GOTOPAGE: {
                            try {
                                // The action string must hold a decimal integer. For example, "12"
                                // with 10 pages is passed to clamp as (12, 0, 9), while text such
                                // as "abc" is only logged and no page is shown.
                                final int pageIndex = Integer.parseInt(namedAction.getActionString());
                                eventBus.post(new Commands.ShowPage(ClampUtils.clamp(pageIndex, 0, pageCount - 1)));
                            } catch (NumberFormatException e) {
                                PDFLog.e(LOG_TAG, e, "Invalid GOTOPAGE named action page: " + namedAction.getActionString());
                            }
                            break;
                        }
                        default: {
                            PDFLog.w(LOG_TAG, "Unknown named action type: " + namedAction.getNamedActionType());
                            break;
                        }
                    }
                }
                break;
            default:
                PDFLog.w(LOG_TAG, "Unknown action " + action + " of type " + action.getType());
                break;
        }
    }
}
