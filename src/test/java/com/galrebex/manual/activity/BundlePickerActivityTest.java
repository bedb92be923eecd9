package com.galrebex.manual.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.galrebex.manual.R;
import com.valvifen.android.lap.activity.ManualViewerActivity;
import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.provider.BundleProvider;
import com.valvifen.android.lap.service.BundleInstallationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BundlePickerActivityTest {

    private static void installBundle(Application context, String key, String model) {
        LapBundle bundle = new LapBundle();
        bundle.setKey(key);
        bundle.setInstallationStatus(2);
        bundle.setToken("{\"ProductModelSettings\":{}}");
        bundle.setProductInformation("{\"meta\":{\"culture\":{\"title\":\"English\"},\"model\":{\"key\":\"" + key
                + "\",\"shortname\":\"" + key + "\",\"title\":\"" + model + "\"},\"modelyear\":{\"title\":\"2020\"}}}");
        bundle.persistBundleToDatabase(context).toBlocking().last();
    }

    @Test
    public void listsTheInstalledBundlesAndOpensTheChosenOne() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, BundleInstallationService.class),
                Robolectric.buildService(BundleInstallationService.class).create().get().onBind(null));
        installBundle(context, "first", "Model A");
        installBundle(context, "second", "Model B");

        BundlePickerActivity picker = Robolectric.buildActivity(BundlePickerActivity.class).setup().get();
        ListView list = picker.findViewById(R.id.bundle_list_view);
        // The bundles loader queries on a background thread and reports on the main looper
        for (int i = 0; i < 50 && list.getCount() < 2; i++) {
            TimeUnit.MILLISECONDS.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, list.getCount());

        list.performItemClick(null, 1, list.getItemIdAtPosition(1));

        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(ManualViewerActivity.class.getName(), next.getComponent().getClassName());
        BundleProvider.clearActiveBundleCache();
        assertEquals("second", BundleProvider.getActiveLapBundle(context).getKey());
    }
}
