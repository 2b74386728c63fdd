/*
 * Checks that SettingsUtil keeps values. An int, a boolean and the pay flag written through one
 * instance are read back by a fresh instance on the same activity, and the pay flag starts out
 * false.
 */
package com.belledor.common.util;

import com.belledor.pda4.launcher.Pda4LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsUtilTest {
    @Test
    public void readsBackWhatItWritesIsPayIncluded() {
        // get() without setup() builds the activity without running its lifecycle callbacks, which
        // is enough for it to serve as the settings context.
        Pda4LauncherActivity activity = Robolectric.buildActivity(Pda4LauncherActivity.class).get();
        SettingsUtil settings = new SettingsUtil(activity);
        assertFalse(settings.isPay());
        settings.writeInt("volume", 40);
        settings.writeBoolean("muted", true);
        settings.isPay(true);
        SettingsUtil again = new SettingsUtil(activity);
        assertEquals(40, again.readInt("volume", 0));
        assertTrue(again.readBoolean("muted", false));
        assertTrue(again.isPay());
    }
}
