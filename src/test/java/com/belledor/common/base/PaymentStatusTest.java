package com.belledor.common.base;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import com.belledor.common.R;
import com.belledor.common.launcher.LauncherTestSupport;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PaymentStatusTest extends LauncherTestSupport {
    /** Hello at start, on resume and every 10 minutes; paid, then god, bring the server's apps and the weather. */
    @Test
    public void helloAtStartResumeAndTimerPaidAndGodAddApps() throws Exception {
        mStatus = "paid";
        launch();
        int hellos = mHellos.get();
        assertTrue(hellos > 0);
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.ad_view).getVisibility());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.weather_view).getVisibility());
        dpad("DLC");
        assertEquals("Cinema|TV Guide|", carousel());

        mStatus = "god";
        mController.pause().resume();
        settle(1000);
        assertTrue(mHellos.get() > hellos);
        assertEquals("Cinema|Karaoke|TV Guide|", carousel());
        assertTrue(MediatorApplication.getInstance().getAppImageFile("com.example.karaoke", ".png").isFile());

        hellos = mHellos.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        settle(500);
        assertTrue(mHellos.get() > hellos);

        // the timer ends with the activity
        mController.pause().stop().destroy();
        hellos = mHellos.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        settle(500);
        assertEquals(hellos, mHellos.get());
    }

    /** The server's apps join their groups only for a paid status, and one that the user removed stays out. */
    @Test
    public void serverAppsJoinGroupsWhenPaidAndStayRemoved() throws Exception {
        launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        settle(1000);
        SQLiteDatabase db = mActivity.openOrCreateDatabase("ApplicationsGroups.db", 0, null);
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "video") + DatabaseUtils.queryNumEntries(db, "television"));

        mStatus = "paid";
        mController.pause().resume();
        settle(1000);
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "video"));
        db.delete("video", "name = ?", new String[]{"com.example.cinema"});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        settle(1000);
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "video"));
    }

    /** On a first start, a first hello that answers paid puts the server's paid apps into their groups. */
    @Test
    public void firstHelloPaidPutsPaidAppsInGroups() throws Exception {
        mStatus = "paid";
        launch();
        SQLiteDatabase db = mActivity.openOrCreateDatabase("ApplicationsGroups.db", 0, null);
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "video", "name = ?", new String[]{"com.example.cinema"}));
    }
}
