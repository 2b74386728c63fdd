/*
 * Checks D-pad focus between the four parts: up from the carousel reaches the ad view, right
 * reaches the clock, and down returns. `assertLit` checks every part each time, so exactly one is
 * at full alpha. The settings entry of the bottom menu opens the vertical menu, which a side key
 * closes again.
 */
package com.belledor.common.launcher;

import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;

import stubs.LauncherStart;

import static org.junit.Assert.assertEquals;

public class MenuLevelsTest extends LauncherTestSupport {
    /** The D-pad moves between carousel, bottom menu, ad/weather and clock; only the current part is lit. */
    @Test
    public void keysMoveBetweenParts() throws Exception {
        LauncherStart.makeTelevision();
        launch();
        assertLit(R.id.launcher_apps);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertLit(R.id.launcher_horizontal_menu);
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertLit(R.id.launcher_apps);
        // Up from the carousel goes to the ad view, and down from the ad view comes back to the
        // carousel rather than to the bottom menu.
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertLit(R.id.ad_view);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertLit(R.id.clock_view);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertLit(R.id.ad_view);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertLit(R.id.launcher_apps);
        // the bottom menu's settings item opens the vertical menu; a side key closes it
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        View settings = mActivity.findViewById(R.id.launcher_vertical_menu);
        assertEquals(View.VISIBLE, settings.getVisibility());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(View.GONE, settings.getVisibility());
        assertLit(R.id.launcher_apps);
    }

    private void assertLit(int id) {
        // Each failure message names the part by its resource entry name, so a wrong alpha shows
        // which part it was.
        for (int part : new int[]{R.id.launcher_apps, R.id.launcher_horizontal_menu, R.id.ad_view, R.id.clock_view})
            assertEquals(mActivity.getResources().getResourceEntryName(part), part == id ? 1f : 0.3f, mActivity.findViewById(part).getAlpha(), 0);
    }
}
