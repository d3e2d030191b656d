package com.pelvidor.clipsforbgmi;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.onesignal.OneSignal;
import com.pelvidor.clipsforbgmi.prefs.PreferenceStore;

/**
 * Settings: a switch that turns push notifications on and off. The choice is kept in
 * PreferenceStore and applied to the OneSignal subscription.
 */
public class SettingActivity extends AppCompatActivity {

    /**
     * The key under which PreferenceStore keeps the switch state.
     */
    private static final String KEY_NOTIFICATION = "notification";

    private SwitchCompat notificationSwitch;
    private ImageView backButton;
    PreferenceStore preferenceStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        notificationSwitch = findViewById(R.id.switch_notification);
        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(v -> onBackPressed());

        preferenceStore = new PreferenceStore(this);
        // OneSignal subscribes by default, so notifications are on until the user turns them off.
        notificationSwitch.setChecked(preferenceStore.preferences.getBoolean(KEY_NOTIFICATION, true));
        // The listener is attached after setChecked, so restoring the saved state does not save it
        // again or call OneSignal.
        notificationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            preferenceStore.saveBoolean(KEY_NOTIFICATION, isChecked);
            // Each toggle is saved before the subscription changes, so the switch shows the saved
            // choice on the next visit.
            OneSignal.setSubscription(isChecked);
        });
    }
}
