/*
 * Checks that both the menu key and a long touch on the centred carousel app open the system
 * app-details screen for that package. A single test app is installed before launch, so it is the
 * one in the centre.
 */
package com.belledor.common.launcher;

import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.LauncherStart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AppInfoTest extends LauncherTestSupport {
    @Test
    public void menuOrLongPressOnAppOpensAppDetails() throws Exception {
        LauncherStart.makeTelevision();
        LauncherStart.installApp(shadowOf(RuntimeEnvironment.getApplication().getPackageManager()), "com.example.alpha", "Alpha", Color.RED);
        launch();
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        press(KeyEvent.KEYCODE_DPAD_CENTER); // Favourites -> All: Alpha in the centre
        // The menu key acts on the centred app, whose package the details intent must carry.
        press(KeyEvent.KEYCODE_MENU);
        assertDetails();

        View apps = mActivity.findViewById(R.id.launcher_apps);
        int[] xy = new int[2];
        apps.getLocationInWindow(xy);
        long down = SystemClock.uptimeMillis();
        // Touches the centre of the carousel, where the centred app sits.
        float x = xy[0] + apps.getWidth() / 2f, y = xy[1] + apps.getHeight() / 2f;
        mActivity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Waiting a second between down and up, with both events sharing one down time, turns the
        // touch into a long press.
        settle(1000);
        mActivity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        assertDetails();
    }

    private void assertDetails() {
        // Each call takes the next started intent, so the menu key and the long press are each
        // checked against their own intent.
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.example.alpha", intent.getDataString());
    }
}
