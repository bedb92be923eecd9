package com.pspdfkit.listeners;

import com.pspdfkit.configuration.activity.PSPDFActivityConfiguration;
import com.pspdfkit.document.PSPDFDocument;

/**
 * Callbacks from the viewer's body to the activity that hosts it.
 */
public interface ActivityListener extends DocumentListener {

    /**
     * @param document the loaded document, or null while none is loaded.
     */
    void onSetActivityTitle(PSPDFActivityConfiguration configuration, PSPDFDocument document);

    void onToggleActionbarVisibility(boolean visible);
}
