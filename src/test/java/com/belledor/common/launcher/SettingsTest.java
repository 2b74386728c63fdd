/*
 * Checks the settings entry: without a TV settings app it opens the system Settings screen. Once
 * `com.android.tv.settings` is installed, it starts that package instead.
 */
package com.belledor.common.launcher;

import android.graphics.Color;
import android.provider.Settings;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.LauncherStart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends LauncherTestSupport {
    @Test
    public void settingsOpensTvSettingsElseSystemSettings() throws Exception {
        LauncherStart.makeTelevision();
        launch();
        openSettingsItem();
        // Before the TV settings package exists, the started intent only carries the generic
        // settings action.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(mActivity).getNextStartedActivity().getAction());

        LauncherStart.installApp(shadowOf(RuntimeEnvironment.getApplication().getPackageManager()), "com.android.tv.settings", "TV Settings", Color.GRAY);
        openSettingsItem();
        assertEquals("com.android.tv.settings", shadowOf(mActivity).getNextStartedActivity().getComponent().getPackageName());
    }

    /**
     * Down reaches the bottom menu, the first centre opens the settings menu, and the second
     * centre opens its entry.
     */
    private void openSettingsItem() throws InterruptedException {
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
    }
}
