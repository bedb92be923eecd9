package com.valvifen.android.lap.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valvifen.android.lap.R;
import com.valvifen.android.lap.utils.PrefUtils;

public class DummyWizardActivity extends Activity {

    private String mApiUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get api url set on application init
        mApiUrl = PrefUtils.getApiUrl(this);

        // Make sure we api url has been set
        if (TextUtils.isEmpty(mApiUrl)) {
            // Fails fast in onCreate, before any layout is set, when no API URL is stored.
            throw new IllegalArgumentException("Could not find required api url settings");
        }

        setContentView(R.layout.lap_activity_dummy_wizard);

        Button setConfigurationButton = findViewById(R.id.set_configuration_button);
        setConfigurationButton.setOnClickListener(v -> {

            // Hardcoded bundle configuration used in place of a real wizard
            String configurations = "[{\"culture\":\"en-US\",\"market\":\"US\",\"model\":\"XC90_Hybrid\",\"platform\":\"P5\",\"edition\":\"16w17US\",\"year\":2017,\"outputformat\":\"Mobile\",\"modelcode\":\"V526T8HBAT\",\"client\":\"vcc\"}]";

            // Request the first install with the configuration above
            Intent intent = new Intent("com.valvifen.android.lap.ACTION_SHOW_FIRST_INSTALL");
            intent.putExtra("configurations", configurations);
            LocalBroadcastManager.getInstance(DummyWizardActivity.this).sendBroadcast(intent);
        });
    }
}
