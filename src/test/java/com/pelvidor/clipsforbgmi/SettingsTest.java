/*
 * Checks that the notification switch on SettingActivity writes the notification preference and
 * sets the OneSignal subscription to match. It also checks that a new SettingActivity shows the
 * saved value.
 */
package com.pelvidor.clipsforbgmi;

import static org.junit.Assert.*;

import androidx.appcompat.widget.SwitchCompat;

import com.onesignal.OneSignal;
import com.pelvidor.clipsforbgmi.prefs.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Reads the user's subscription setting from OneSignal's permission and subscription state.
     */
    private static boolean subscribed() {
        return OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserSubscriptionSetting();
    }

    @Test
    public void notificationSwitchIsSavedAndApplied() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        SwitchCompat toggle = activity.findViewById(R.id.switch_notification);
        assertTrue(toggle.isChecked());
        toggle.performClick();
        ShadowLooper.idleMainLooper();
        // The default passed to getBoolean is the opposite of the expected value, so the check
        // passes only if the value was actually written.
        assertFalse(new PreferenceStore(activity).preferences.getBoolean("notification", true));
        assertFalse(subscribed());

        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        SwitchCompat restored = again.findViewById(R.id.switch_notification);
        assertFalse(restored.isChecked());
        restored.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(new PreferenceStore(again).preferences.getBoolean("notification", false));
        assertTrue(subscribed());
        // The back view finishes the activity.
        again.findViewById(R.id.back).performClick();
        assertTrue(again.isFinishing());
    }
}
