package com.belledor.common.base;

import android.content.Context;

import com.belledor.common.R;
import com.belledor.common.launcher.LauncherTestSupport;
import com.belledor.common.view.DialogView;

import org.junit.Test;

import stubs.LauncherStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AboutTest extends LauncherTestSupport {
    /** Settings > About shows the codes in groups of four; its check box saves and hides "+". */
    @Test
    public void aboutShowsCodesAndDisallowsEditing() throws Exception {
        LauncherStart.makeTelevision();
        launch();
        String plus = mActivity.getString(R.string.add);
        assertTrue(carousel(), carousel().contains(plus));

        // Down to the bottom menu's settings item, then About, the fourth item.
        dpad("DC DDDC");
        String about = texts(DialogView.getShownDialog());
        assertTrue(about, about.startsWith(mActivity.getString(R.string.about)
                + "|" + grouped(mActivity.getDeviceHash()) + "|" + grouped(mActivity.getApplicationHash()) + "|"));
        assertEquals(32, mActivity.getDeviceHash().length());

        // Down past both codes to the check box, centre checks it, down to OK and centre.
        dpad("DDC");
        assertTrue(mActivity.getSharedPreferences(mActivity.getPackageName(), Context.MODE_PRIVATE).getBoolean("disallow_edit", false));
        dpad("DC");
        assertNull(DialogView.getShownDialog());
        assertFalse(carousel(), carousel().contains(plus));
    }

    private static String grouped(String hash) {
        return hash.replaceAll("(.{4})(?!$)", "$1-");
    }
}
