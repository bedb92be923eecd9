/*
 * Developer screen, reached through the volume-key sequence in BaseActivity, that edits the custom
 * install settings. It loads the saved values into a checkbox and four text fields, and the text
 * fields are enabled only while custom install is on. The OK button either saves all four values
 * with the flag set, or clears the flag and removes the four stored values, and then finishes the
 * activity.
 */
package com.valvifen.android.lap.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valvifen.android.lap.R;
import com.valvifen.android.lap.utils.PrefUtils;

@SuppressWarnings("ConstantConditions")
public class CustomInstallActivity extends AppCompatActivity {

    /**
     * All fields are bound in onCreate. The click listener reads them when OK is pressed, and the
     * checkbox listener changes whether the text fields are enabled.
     */
    private CheckBox mCustomInstallCheckBox;
    private EditText mWizardUrlEditText;
    private EditText mApiUrlEditText;
    private EditText mUserIdEditText;
    private EditText mGaUaEditText;
    private Button mOkButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set before findViewById, so the lookups below can find the views.
        setContentView(R.layout.lap_activity_custom_install);

        // Disable landscape if phone device
        if (!getResources().getBoolean(R.bool.lap_is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Only saved preferences are read here; edits count only once OK is pressed.
        boolean isCustomInstallEnabled = PrefUtils.getIsCustomInstallEnabled(this);
        String customInstallWizardUrl = PrefUtils.getCustomInstallWizardUrl(this);
        String customInstallApiUrl = PrefUtils.getCustomInstallApiUrl(this);
        String customInstallUA = PrefUtils.getCustomInstallUA(this);
        String customInstallApiUserId = PrefUtils.getCustomInstallApiUserId(this);

        mCustomInstallCheckBox = findViewById(R.id.lap_custom_install_enabled_checkbox);
        mCustomInstallCheckBox.setChecked(isCustomInstallEnabled);

        mWizardUrlEditText = findViewById(R.id.lap_install_url_edit_text);
        mWizardUrlEditText.setText(customInstallWizardUrl);

        mApiUrlEditText = findViewById(R.id.lap_api_url_edit_text);
        mApiUrlEditText.setText(customInstallApiUrl);

        mGaUaEditText = findViewById(R.id.lap_gaua_edit_text);
        mGaUaEditText.setText(customInstallUA);

        mUserIdEditText = findViewById(R.id.lap_user_id_edit_text);
        mUserIdEditText.setText(customInstallApiUserId);

        mOkButton = findViewById(R.id.lap_ok_button);
        mOkButton.setOnClickListener(onClickListener);

        // Disable the edit text boxes when we're not in custom install mode
        mCustomInstallCheckBox.setOnCheckedChangeListener((compoundButton, b) -> {
            // Runs on every checkbox change, so the fields follow the unsaved checkbox state right
            // away.
            mApiUrlEditText.setEnabled(b);
            mWizardUrlEditText.setEnabled(b);
            mUserIdEditText.setEnabled(b);
            mGaUaEditText.setEnabled(b);
        });
    }

    /**
     * Runs after onCreate and sets the starting enabled state from the saved flag rather than from
     * the checkbox.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Disable the edit text boxes when we're not in custom install mode
        boolean value = PrefUtils.getIsCustomInstallEnabled(this);
        mApiUrlEditText.setEnabled(value);
        mWizardUrlEditText.setEnabled(value);
        mUserIdEditText.setEnabled(value);
        mGaUaEditText.setEnabled(value);
    }

    /**
     * Saves when OK is pressed and then finishes. Empty text fields are saved as empty strings,
     * not removed.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The toast appears whichever branch runs, and before the preferences are written.
            Toast.makeText(CustomInstallActivity.this, "Custom Install saved, please reinitialize install view.", Toast.LENGTH_LONG).show();

            // The current checkbox state decides between saving and clearing, even when it differs
            // from the saved flag.
            if (mCustomInstallCheckBox.isChecked()) {
                // Save the preferences
                PrefUtils.setIsCustomInstallEnabled(CustomInstallActivity.this, true);
                PrefUtils.setCustomInstallWizardUrl(CustomInstallActivity.this, mWizardUrlEditText.getText().toString());
                PrefUtils.setCustomInstallApiUrl(CustomInstallActivity.this, mApiUrlEditText.getText().toString());
                PrefUtils.setCustomInstallUA(CustomInstallActivity.this, mGaUaEditText.getText().toString());
                PrefUtils.setCustomInstallApiUserId(CustomInstallActivity.this, mUserIdEditText.getText().toString());
            } else {
                // Not checked, just clear the enabled flag and remove the other custom settings
                PrefUtils.setIsCustomInstallEnabled(CustomInstallActivity.this, false);
                // These keys are removed by their literal names, so removal takes effect only when
                // the names match the keys the PrefUtils setters write.
                PrefUtils.removePreference(CustomInstallActivity.this, "lap_pref_custom_install_wizard_url");
                PrefUtils.removePreference(CustomInstallActivity.this, "lap_pref_custom_install_api_url");
                PrefUtils.removePreference(CustomInstallActivity.this, "lap_pref_custom_install_ua");
                PrefUtils.removePreference(CustomInstallActivity.this, "lap_pref_custom_install_api_user_id");
            }

            // Close the activity
            finish();
        }
    };
}
