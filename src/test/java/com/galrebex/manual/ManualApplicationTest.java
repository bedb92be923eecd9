package com.galrebex.manual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galrebex.manual.activity.BundlePickerActivity;
import com.galrebex.manual.activity.ExternalConfigurationsActivity;
import com.galrebex.manual.activity.FirstInstallActivity;
import com.galrebex.manual.activity.SplashScreenActivity;
import com.galrebex.manual.utils.TrackerUtils;
import com.valvifen.android.lap.activity.CustomInstallActivity;
import com.valvifen.android.lap.activity.SingleInstallActivity;
import com.valvifen.android.lap.activity.WizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ManualApplicationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent send(Intent broadcast) {
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(broadcast);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void launcherContinuesFromTheDeprecationDialogToTheScreenTheSettingsPick() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        DialogFragment dialog = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("DeprecationDialog");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

        // Settings: several bundles, wizard first, vehicle app asked first; nothing installed
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ExternalConfigurationsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("com.valvifen.android.lap.intent.action_check_for_external_configurations", next.getAction());
    }

    @Test
    public void broadcastsOpenTheirScreensWithTheirExtras() {
        Intent first = send(new Intent("com.valvifen.android.lap.ACTION_SHOW_FIRST_INSTALL").putExtra("configurations", "[{\"a\":1}]"));
        assertEquals(FirstInstallActivity.class.getName(), first.getComponent().getClassName());
        assertEquals("[{\"a\":1}]", first.getStringExtra("configurations"));

        Intent single = send(new Intent("com.valvifen.android.lap.ACTION_SHOW_SINGLE_INSTALL")
                .putExtra("configurations", "{}").putExtra("update_check", true));
        assertEquals(SingleInstallActivity.class.getName(), single.getComponent().getClassName());
        assertEquals("{}", single.getStringExtra("configurations"));
        assertTrue(single.getBooleanExtra("update_check", false));

        Intent picker = send(new Intent("com.valvifen.android.lap.ACTION_SHOW_BUNDLE_PICKER"));
        assertEquals(BundlePickerActivity.class.getName(), picker.getComponent().getClassName());

        Intent language = send(new Intent("com.valvifen.android.lap.ACTION_CHANGE_LANGUAGE").putExtra("configurations", "{}"));
        assertEquals(WizardActivity.class.getName(), language.getComponent().getClassName());
        assertTrue(language.getBooleanExtra("change_language", false));
        assertEquals("{}", language.getStringExtra("configurations"));
        assertEquals(R.drawable.first_install_background, language.getIntExtra("wizard_background", 0));

        Intent config = send(new Intent("com.valvifen.android.lap.ACTION_CHANGE_CONFIGURATION").putExtra("configurations", "{}"));
        assertEquals(WizardActivity.class.getName(), config.getComponent().getClassName());
        assertTrue(config.getBooleanExtra("change_config", false));
    }

    @Test
    public void closeFinishesTheOpenScreens() {
        CustomInstallActivity screen = Robolectric.buildActivity(CustomInstallActivity.class).setup().get();
        send(new Intent("com.valvifen.android.lap.ACTION_CLOSE"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void analyticsEventsReachTheTracker() {
        android.os.Bundle params = new android.os.Bundle();
        params.putString("topic_title", "Brakes");
        send(new Intent("com.valvifen.android.lap.ACTION_FA_ACTION_EVENT").putExtra("event_name", "menu_select")
                .putExtra("com.valvifen.android.product_info", "{}").putExtra("key_bundle", params));
        Map<String, String> hit = TrackerUtils.getTracker(app).getHits().get(0);
        assertEquals("menu_select", hit.get("&ec"));
        assertEquals("Brakes", hit.get("topic_title"));
    }
}
