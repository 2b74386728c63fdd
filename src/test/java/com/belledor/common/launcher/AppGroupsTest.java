package com.belledor.common.launcher;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.belledor.common.server.BaseServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.LauncherStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class AppGroupsTest extends LauncherTestSupport {
    @Before
    public void installApps() throws Exception {
        LauncherStart.makeTelevision();
        LauncherStart.installApps(mServer.getInstalled());
        launch();
    }

    /** The bottom menu shows the groups of the SQLite tables; Favourites toggles to All. */
    @Test
    public void bottomMenuSwitchesGroups() throws Exception {
        SQLiteDatabase db = mActivity.openOrCreateDatabase("ApplicationsGroups.db", 0, null);
        db.execSQL("INSERT INTO utilities (name) VALUES ('com.example.files'), ('com.example.gone')");
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Files|Добавить|", carousel());
        // an app that is not installed leaves the group's table
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "utilities"));
        // the open group's item reads Favourites and leads back there
        assertEquals("Музыка|Разное|Избранное|Все|", texts(mActivity.findViewById(R.id.launcher_horizontal_menu)));
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Добавить|", carousel());
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // All: the launchable apps by name, without the launcher itself and without "+"
        assertEquals("Files|News TV|Radio|", carousel());
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Добавить|", carousel());
    }

    /** On resume a removed app leaves the carousel and a new one appears. */
    @Test
    public void resumeDropsRemovedAndAddsNewApps() throws Exception {
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        ShadowPackageManager pm = shadowOf(mActivity.getPackageManager());
        pm.deletePackage("com.example.radio");
        LauncherStart.installApp(pm, "com.example.maps", "Maps", Color.GREEN);
        mController.pause().resume();
        settle(1500);
        assertEquals("Files|Maps|News TV|", carousel());
    }

    /** On resume without the server, whose answer would rebuild the carousel: the carousel follows by itself. */
    @Test
    public void resumeWithoutServerDropsRemovedAndAddsNewApps() throws Exception {
        dpad("DLC");
        ShadowPackageManager pm = shadowOf(mActivity.getPackageManager());
        pm.deletePackage("com.example.radio");
        LauncherStart.installApp(pm, "com.example.maps", "Maps", Color.GREEN);
        BaseServer.SERVER_URL = "127.0.0.1:1";
        mController.pause().resume();
        settle(1500);
        assertEquals("Files|Maps|News TV|", carousel());
    }

    /** Centring an app whose icon is no bitmap blurs a drawing of it into the background. */
    @Test
    public void centresAppWhoseIconIsNoBitmap() throws Exception {
        ShadowPackageManager pm = shadowOf(mActivity.getPackageManager());
        LauncherStart.installApp(pm, "com.example.alarm", "Alarm", Color.RED);
        pm.setApplicationIcon("com.example.alarm", new ColorDrawable(Color.RED));
        dpad("DLC");
        assertEquals("Alarm|Files|News TV|Radio|", carousel());
        dpad("RL");
        ImageSwitcher blur = (ImageSwitcher) mActivity.findViewById(R.id.launcher_bg_blur_image_switcher);
        assertNotNull(((ImageView) blur.getCurrentView()).getDrawable());
    }
}
