package com.belledor.common.base;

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
    /** Job 13: hello at start, on resume and every 10 minutes; paid, then god, bring the server's apps and the weather. */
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
    }
}
