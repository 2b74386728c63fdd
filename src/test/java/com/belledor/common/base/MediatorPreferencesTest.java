/*
 * Checks that MediatorPreferences writes saved values as a JSON object to a file named after the
 * preferences in the prefs folder, that a later getPreferences reads them back, and that puts
 * without save() are never visible.
 */
package com.belledor.common.base;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediatorPreferencesTest {
    @Test
    public void savedValuesReachFileAndNewInstance() throws Exception {
        // The editor's puts chain, and nothing reaches the file until save().
        MediatorPreferences.getPreferences("test").edit().put("code", 7).put("name", "bg").save();
        File file = new File(MediatorApplication.getInstance().getPrefsDir(), "test");
        assertEquals(7, new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")).getInt("code"));
        assertEquals("bg", MediatorPreferences.getPreferences("test").getString("name", null));
    }

    @Test
    public void onlySavedPutsCount() {
        MediatorPreferences preferences = MediatorPreferences.getPreferences("rule");
        preferences.edit().put("unsaved", 1);
        // A put on an editor that was never saved is not readable, so the default 0 comes back.
        assertEquals(0, preferences.getInt("unsaved", 0));
        // the next edit starts from the saved values, dropping the unsaved put
        preferences.edit().put("saved", true).save();
        assertEquals(0, preferences.getInt("unsaved", 0));
        assertTrue(preferences.getBoolean("saved", false));
        // A fresh getPreferences, read from the file, also lacks the unsaved value.
        assertEquals(0, MediatorPreferences.getPreferences("rule").getInt("unsaved", 0));
    }
}
