/*
 * Wraps a private preferences file, named after the package with ".settings", for reading and
 * writing int and boolean values, plus a paid flag stored under IS_PAY.
 */
package com.belledor.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.belledor.common.base.MediatorActivity;

public class SettingsUtil {

    private MediatorActivity mActivity;
    private SharedPreferences mSharedPreferences;

    public static final String IS_PAY = "IS_PAY";

    public SettingsUtil(MediatorActivity activity) {
        String sharedPreferencesFile = activity.getPackageName() + ".settings";
        this.mActivity = activity;
        mSharedPreferences = this.mActivity.getSharedPreferences(sharedPreferencesFile, Context.MODE_PRIVATE);
    }

    public int readInt(String keyName, int defaultVal) {
        return mSharedPreferences.getInt(keyName, defaultVal);
    }

    public boolean readBoolean(String keyName, boolean defaultVal) {
        return mSharedPreferences.getBoolean(keyName, defaultVal);
    }

    /**
     * apply() updates memory at once and writes to disk in the background, so a read right after
     * sees the new value.
     */
    public void writeInt(String name, int val) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(name, val);
        editor.apply();
    }

    public void writeBoolean(String name, boolean val) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(name, val);
        editor.apply();
    }


    /**
     * False until isPay(Boolean) has stored a value.
     */
    public boolean isPay() {
        return readBoolean(IS_PAY, false);
    }

    /**
     * The Boolean is unboxed for writeBoolean, so null throws NullPointerException.
     */
    public void isPay(Boolean val) {
        writeBoolean(IS_PAY, val);
    }
}
