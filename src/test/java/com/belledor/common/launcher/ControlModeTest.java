/*
 * Checks which control mode the launcher picks. On a TV it starts with the D-pad even when a
 * touchscreen exists, and elsewhere it follows the touchscreen feature. The first touch switches
 * to touch mode, lights every part, and is saved across restarts. A key press switches back and
 * dims the parts not in focus.
 */
package com.belledor.common.launcher;

import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.belledor.common.base.MediatorActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.LauncherStart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ControlModeTest extends LauncherTestSupport {
    /** A TV starts with the D-pad; the first touch lights every part and is saved; a key dims them again. */
    @Test
    public void firstTouchOrKeySwitchesMode() throws Exception {
        LauncherStart.makeTelevision();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        launch();
        // a TV means the D-pad even with a touchscreen
        assertEquals(MediatorActivity.CONTROL_MODE_KEYBOARD, mActivity.getControlMode());
        // In D-pad mode, parts without focus are dimmed to an alpha of 0.3.
        assertEquals(0.3f, mActivity.findViewById(R.id.launcher_horizontal_menu).getAlpha(), 0);
        long now = SystemClock.uptimeMillis();
        mActivity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 60, 0));
        mActivity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 60, 0));
        // The settle lets the alpha change finish before the check.
        settle(400);
        assertEquals(1f, mActivity.findViewById(R.id.launcher_horizontal_menu).getAlpha(), 0);
        assertEquals(1f, mActivity.findViewById(R.id.ad_view).getAlpha(), 0);

        // After the activity is destroyed and launched again, the saved touch mode wins over the
        // TV default.
        mController.pause().stop().destroy();
        launch();
        assertEquals(MediatorActivity.CONTROL_MODE_TOUCHSCREEN, mActivity.getControlMode());
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(MediatorActivity.CONTROL_MODE_KEYBOARD, mActivity.getControlMode());
        assertEquals(0.3f, mActivity.findViewById(R.id.launcher_horizontal_menu).getAlpha(), 0);
    }

    /** Not a TV: a touchscreen means touch, none means the D-pad. */
    @Test
    public void defaultModeFollowsTouchscreen() throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        assertEquals(MediatorActivity.CONTROL_MODE_TOUCHSCREEN, launch().getControlMode());
        mController.pause().stop().destroy();
        // Clears the saved mode, stored under the activity class name plus `.control_mode`, so the
        // next launch falls back to the touchscreen feature.
        mActivity.getSharedPreferences(MediatorActivity.class.getName() + ".control_mode", 0).edit().clear().commit();
        pm.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
        assertEquals(MediatorActivity.CONTROL_MODE_KEYBOARD, launch().getControlMode());
    }
}
