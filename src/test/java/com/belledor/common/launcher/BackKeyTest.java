/*
 * Checks the back key: a short press closes the open settings menu without finishing the activity.
 * A press held for three seconds starts the home screen.
 */
package com.belledor.common.launcher;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;

import org.junit.Test;

import stubs.LauncherStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackKeyTest extends LauncherTestSupport {
    @Test
    public void backReachesAppViewAndLongBackGoesHome() throws Exception {
        LauncherStart.makeTelevision();
        launch();
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(texts(mActivity.findViewById(R.id.launcher_vertical_menu)).contains("Обои"));
        press(KeyEvent.KEYCODE_BACK); // AppView closes the settings menu
        assertEquals("", texts(mActivity.findViewById(R.id.launcher_vertical_menu)));
        assertFalse(mActivity.isFinishing());

        long down = SystemClock.uptimeMillis();
        // Both events share one down time and the up comes 3000 ms later, so the launcher sees a
        // long press rather than two short ones.
        mActivity.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        mActivity.dispatchKeyEvent(new KeyEvent(down, down + 3000, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        // A long back asks for an activity with the main action and the home category.
        Intent home = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}
