/*
 * Stores key/value settings as one JSON object in a file in the application's prefs folder.
 * getPreferences creates the file if needed and loads it into memory, and reads come from that
 * copy through the opt getters. Writes go through the single Editor: edit() gives it a copy, put
 * changes the copy, and save writes the file. Only when the write succeeds does the copy replace
 * the object readers see.
 */
package com.belledor.common.base;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediatorPreferences {
    private MediatorApplication mApplication;
    private File mFile;

    private Editor mEditor;

    private JSONObject mJSONObject;

    public Editor edit() {
        try {
            // The copy is made by a toString and parse round trip, so puts not yet saved stay
            // invisible to readers. Calling edit again discards pending puts, because the same
            // Editor is reused.
            mEditor.mJSONObject = new JSONObject(mJSONObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mEditor;
    }

    public static MediatorPreferences getPreferences(String name) {
        MediatorPreferences preferences = new MediatorPreferences();
        // Requires MediatorApplication to be constructed and its folders set up, since the file
        // path is built from getPrefsDir().
        preferences.mApplication = MediatorApplication.getInstance();
        preferences.mFile = new File(preferences.mApplication.getPrefsDir(), name);
        preferences.mApplication.createFileIfNotExists(preferences.mFile);
        preferences.mEditor = new Editor(preferences);
        preferences.readJSON();
        return preferences;
    }

    public static MediatorPreferences getCommonPreferences() {
        // Returns the ".mediator_settings" store, which is null until the application's initialize
        // has reached it.
        return MediatorApplication.getInstance().getPublicPreferences();
    }

    private MediatorPreferences() {
    }

    private void readJSON() {
        try {
            StringBuilder contentBuilder = new StringBuilder();

            BufferedReader br = new BufferedReader(new FileReader(mFile));

            String line;
            while ((line = br.readLine()) != null) {
                contentBuilder.append(line).append('\n');
            }
            br.close();
            mJSONObject = new JSONObject(contentBuilder.toString());
        } catch (Exception e) {

            // A new empty file gives "", which JSONObject rejects, so a first run starts from an
            // empty object here, as does an unreadable or malformed file.
            mJSONObject = new JSONObject();
        }
    }

    private boolean saveJSON(JSONObject json) {
        boolean result = false;

        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(mFile));
            bw.write(json.toString());
            bw.close();
            result = true;
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    public String getString(String name, String defaultValue) {
        return mJSONObject.optString(name, defaultValue);
    }

    public int getInt(String name, int defaultValue) {
        return mJSONObject.optInt(name, defaultValue);
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        return mJSONObject.optBoolean(name, defaultValue);
    }

    public JSONObject getJSONObject(String name) {
        return mJSONObject.optJSONObject(name);
    }

    public JSONArray getJSONArray(String name) {
        return mJSONObject.optJSONArray(name);
    }

    public static class Editor {
        private MediatorPreferences mMediatorPreferences;
        private JSONObject mJSONObject;

        private Editor(MediatorPreferences preferences) {
            mMediatorPreferences = preferences;
        }

        public boolean save() {
            boolean result = false;
            // The write comes before the swap, so a failed save leaves both the file contents and
            // the readers on the previous data.
            if (mMediatorPreferences.saveJSON(mJSONObject)) {
                mMediatorPreferences.mJSONObject = mJSONObject;
                result = true;
            }

            return result;
        }

        public Editor put(String key, Object value) {
            try {
                // org.json removes the key when value is null and throws for NaN or infinite
                // numbers; that exception is only printed, and chaining continues.
                mJSONObject.put(key, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return this;
        }
    }
}
