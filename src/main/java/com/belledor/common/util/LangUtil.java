package com.belledor.common.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LangUtil {
    /**
     * The app's language; the server is told the same code.
     */
    private static final String LANG = "ru";

    public static String getLang() {
        return LANG;
    }

    /**
     * Puts the app's language into the resources' configuration.
     */
    public static void setLanguage(Context context) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(new Locale(LANG));
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
