package com.belledor.common.view;

import android.view.ViewGroup;

import com.belledor.common.base.MediatorApplication;
import com.belledor.common.launcher.LauncherTestSupport;
import com.belledor.pda4.launcher.Pda4LauncherActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import stubs.LauncherStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BlockViewTest extends LauncherTestSupport {
    /** The block screen is one static view: each test starts without it. */
    @After
    public void dropBlockScreen() {
        BlockView.hide(mActivity);
        ReflectionHelpers.setStaticField(BlockView.class, "INSTANCE", null);
    }

    /** Block covers the launcher with its image; a key greets at most every 10 s; a new status lifts it. */
    @Test
    public void blockScreenTakesKeysAndLiftsOnNewStatus() throws Exception {
        mStatus = "block";
        launch();
        ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof BlockView);
        assertTrue(new File(MediatorApplication.getInstance().getAdsDir(), "block.png").isFile());
        // still so after the launcher resumes
        mController.pause().resume();
        settle(1000);
        int hellos = mHellos.get();
        dpad("CC");
        settle(500);
        assertEquals(hellos + 1, mHellos.get());

        mStatus = "free";
        mController.pause().resume();
        settle(1000);
        assertFalse(content.getChildAt(content.getChildCount() - 1) instanceof BlockView);
    }

    /** A second launcher activity while blocked takes the block screen over, with its keys. */
    @Test
    public void blockScreenMovesToSecondLauncherActivity() throws Exception {
        mStatus = "block";
        launch();
        mActivity = Robolectric.buildActivity(Pda4LauncherActivity.class, LauncherStart.homeIntent()).setup().get();
        settle(1000);
        ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof BlockView);
        int hellos = mHellos.get();
        dpad("C");
        settle(500);
        assertEquals(hellos + 1, mHellos.get());
    }
}
