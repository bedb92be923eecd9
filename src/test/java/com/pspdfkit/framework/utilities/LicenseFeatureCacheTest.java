/*
 * Shows that the licence cache, not the configuration, decides whether annotation editing and text
 * selection are offered: the same configuration that reports both as enabled is overruled when no
 * licence is present.
 */
package com.pspdfkit.framework.utilities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pspdfkit.configuration.PSPDFConfiguration;
import com.pspdfkit.framework.SharedResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseFeatureCacheTest {

    /** No licence is present: editing and text selection stay off even where the configuration allows them. */
    @Test
    public void gatedFeaturesStayOffWithoutLicence() {
        final Application app = RuntimeEnvironment.getApplication();
        // The configuration is built with default options, which turn both features on, as the
        // next two assertions confirm.
        final PSPDFConfiguration configuration = new PSPDFConfiguration.Builder("any key").build();
        assertTrue(CollectionUtils.getEditingConfiguration(app, configuration).isAnnotationEditingEnabled());
        assertTrue(configuration.isTextSelectionEnabled());

        // The shared config object answers for the licence; with none present it reports both
        // features off.
        final LicenseFeatureCache features = SharedResources.getConfig();
        assertFalse(features.isAnnotationEditingEnabled(app, configuration));
        assertFalse(features.isTextSelectionAvailable());
    }
}
