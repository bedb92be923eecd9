package com.galrebex.manual.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import com.valvifen.android.lap.activity.ManualViewerActivity;
import com.valvifen.android.lap.activity.WizardActivity;
import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.provider.BundleProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class InstallJobsTest {

    @Rule
    public final StandIns standIns = new StandIns();

    /**
     * The wizard page's install link for the manual whose title starts so.
     */
    static String wizardLink(String title) throws Exception {
        Matcher link = Pattern.compile("href=\"(native://install[^\"]*)\">" + title).matcher(StandIns.get("/wizard.html"));
        assertTrue(link.find());
        return link.group(1).replace("&amp;", "&");
    }

    /**
     * Follows the link in the wizard's web view, as the web engine would.
     */
    static void follow(WizardActivity wizard, String link) {
        WebView webView = wizard.findViewById(com.valvifen.android.lap.R.id.wizard_web_view);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
    }

    @Test
    public void firstInstallRunsFromTheLauncherToTheManual() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ((DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("DeprecationDialog"))
                .getDialog().findViewById(android.R.id.button3).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent external = shadowOf(splash).getNextStartedActivity();
        StandIns.screen(ExternalConfigurationsActivity.class, external);

        // No vehicle app: on to the wizard
        WizardActivity wizard = StandIns.screen(WizardActivity.class, standIns.nextScreen());
        follow(wizard, wizardLink("Birch"));
        standIns.dialog(wizard, "WizardConfirmInstallationDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent firstInstall = standIns.nextScreen();
        assertEquals(FirstInstallActivity.class.getName(), firstInstall.getComponent().getClassName());
        FirstInstallActivity installer = StandIns.screen(FirstInstallActivity.class, firstInstall);

        Intent manual = standIns.nextScreen();
        assertEquals(ManualViewerActivity.class.getName(), manual.getComponent().getClassName());
        LapBundle bundle = BundleProvider.getActiveLapBundle(standIns.app);
        assertEquals(2, bundle.getInstallationStatus());
        assertTrue(new File(bundle.getInstallationPath(), "html/start.html").isFile());
        assertTrue(new File(bundle.getInstallationPath(), "files/printed-manual.pdf").isFile());
        assertTrue(standIns.app.getDatabasePath(bundle.getContentDbName()).isFile());
        assertTrue(StandIns.page(StandIns.screen(ManualViewerActivity.class, manual), standIns).endsWith("/html/start.html"));
    }
}
