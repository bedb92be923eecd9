/*
 * Turns text selection changes into a contextual menu and runs the picked action on the selected
 * text: copy it to the clipboard, speak it, or add a highlight annotation. onTextSelectionChange
 * opens the menu when a selection appears where there was none, and on a null selection it stops
 * speech and finishes the menu. Menu clicks come back through onMenuItemClicked. Copy and speak
 * read the fragment's current selection, while the highlight task reads the cached textSelection
 * field on a computation thread.
 */
package com.pspdfkit.listeners;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import com.pspdfkit.R;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.HighlightAnnotation;
import com.pspdfkit.datastructures.TextSelection;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.events.Commands;
import com.pspdfkit.framework.preferences.AnnotationPreferences;
import com.pspdfkit.framework.text.TextToSpeech;
import com.pspdfkit.framework.utilities.AnnotationResources;
import com.pspdfkit.framework.utilities.CollectionUtils;
import com.pspdfkit.framework.views.page.utils.ActionModeController;
import com.pspdfkit.framework.views.page.utils.LegacyTextSelectionMenu;
import com.pspdfkit.framework.views.page.utils.TabletActionMode;
import com.pspdfkit.ui.PSPDFFragment;

import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscription;
import rx.schedulers.Schedulers;

public class DefaultTextSelectionListener implements ActionModeController.ActionModeCallback, TextSelectionListener {

    private final int iconColor;
    private final Activity activity;
    /**
     * Last selection passed to onTextSelectionChange, null once the selection ends; the highlight
     * task reads it when it runs, not when it is scheduled.
     */
    private TextSelection textSelection;
    private ActionModeController actionMode;
    /**
     * Handle to the running speech, kept so a new speak request or the end of the selection can
     * stop it.
     */
    private Subscription textToSpeechSubscription;
    private final PSPDFFragment fragment;

    public DefaultTextSelectionListener(Activity activity, PSPDFFragment fragment, int iconColor) {
        this.iconColor = iconColor;
        this.activity = activity;
        this.fragment = fragment;
    }

    @Override
    public boolean onMenuItemClicked(int id) {
        if (id == R.id.pspdf__menu_copy) {
            copyTextToClipboard();
            return true;
        }

        if (id == R.id.pspdf__menu_speak) {
            speakText();
            return true;
        }

        if (id == R.id.pspdf__menu_highlight) {
            highlightSelectedText();
            return true;
        }

        // Ids other than the three menu items return false, leaving the click to other handling.
        return false;
    }

    @Override
    public void onActionModeCreated() {
    }

    /**
     * Copies the currently selected text to clipboard.
     *
     * @see ClipboardManager
     */
    private void copyTextToClipboard() {
        // Without a selection nothing is copied, no toast is shown and nothing is cleared.
        if (fragment.getTextSelection() == null) {
            return;
        }

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("", fragment.getTextSelection().text);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(fragment.getContext(), R.string.pspdf__text_copied_to_clipboard, Toast.LENGTH_SHORT).show();
        fragment.clearTextSelection();
    }

    /**
     * If the fragment has a text selection, this will cancel any speech in progress and start to speak the
     * selected text.
     */
    private void speakText() {
        if (fragment.getTextSelection() == null) {
            return;
        }

        // Stops any earlier speech first, so two utterances never overlap.
        cancelSpeechInProgress();
        textToSpeechSubscription = TextToSpeech.speak(activity, fragment.getTextSelection().text);
    }

    /**
     * Highlight the currently selected text.
     *
     * @see TextSelection
     */
    private void highlightSelectedText() {
        final PSPDFDocument document = fragment.getDocument();

        // Leave any special mode before adding the highlight.
        fragment.getEventBus().post(new Commands.ExitSpecialMode());

        // The exit command above is posted even when there is no document; only the annotation
        // work is skipped.
        if (document == null) {
            return;
        }

        // Builds and adds the highlight on a computation thread; the caller gets no result and is
        // not blocked.
        Observable.fromCallable(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Uses the cached selection's page and text blocks, not the fragment's current
                // selection.
                HighlightAnnotation highlight = new HighlightAnnotation(textSelection.page, textSelection.textBlocks);

                AnnotationPreferences preferences = AnnotationPreferences.get(fragment.getContext());
                // Color is the saved preference for highlights, falling back to the default
                // highlight color from resources.
                highlight.setColor(preferences.getColor(AnnotationType.HIGHLIGHT,
                        AnnotationResources.getAnnotationColor(fragment.getContext(), AnnotationType.HIGHLIGHT)));

                // Add highlight.
                document.getAnnotationProvider().addAnnotationToPage(highlight);

                // Once the annotation is on the page, the update is posted so other components can
                // react to it.
                AnnotationResources.postAnnotationUpdate(fragment.getContext(),
                        document.getInternal(),
                        fragment.getEventBus(), highlight);
                return null;
            }
        }).subscribeOn(Schedulers.computation()).subscribe();
    }

    /**
     * Cancel any speech synthesis that is currently in progress.
     *
     * @see TextToSpeech
     */
    private void cancelSpeechInProgress() {
        // A null handle means nothing is speaking, which also makes repeated calls harmless.
        if (textToSpeechSubscription == null) {
            return;
        }

        textToSpeechSubscription.unsubscribe();
        textToSpeechSubscription = null;
    }

    @Override
    public void destroyActionMode() {
        // Ending the action mode clears the fragment's selection too.
        fragment.clearTextSelection();
    }

    @Override
    public boolean onTextSelectionChange(TextSelection newSelection, TextSelection currentSelection) {
        // Cached before branching, so a null selection is stored as well.
        textSelection = newSelection;

        if (newSelection != null) {
            // The menu is created only when going from no selection to a selection; changing an
            // existing selection keeps the open menu.
            if (currentSelection == null) {
                // Create the new menu.
                if (CollectionUtils.isAppCompatActivity(activity) || CollectionUtils.isActionBarActivity(activity)) {
                    // AppCompat or ActionBar activities get TabletActionMode; any other activity
                    // gets LegacyTextSelectionMenu.
                    actionMode = new TabletActionMode(R.menu.pspdf__menu_text_selection, this);
                } else {
                    actionMode = new LegacyTextSelectionMenu(R.menu.pspdf__menu_text_selection, this);
                }

                actionMode.start(activity, iconColor);
                // Tints the highlight item with the same color a new highlight will get.
                actionMode.setItemColor(R.id.pspdf__menu_highlight,
                        AnnotationPreferences.get(activity).getColor(AnnotationType.HIGHLIGHT, AnnotationResources.getAnnotationColor(activity, AnnotationType.HIGHLIGHT)));
            }
        } else {
            // End action.
            cancelSpeechInProgress();
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }
        }

        // Returns true in every case.
        return true;
    }
}
