package com.belledor.common.launcher;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belledor.common.view.DialogView;
import com.belledor.pda4.launcher.Pda4LauncherActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.LauncherStart;
import stubs.StubServer;

/** Starts the stand-ins and the launcher as the manifest does, and drives it by keys and taps. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public abstract class LauncherTestSupport {
    protected StubServer mServer;
    protected ActivityController<Pda4LauncherActivity> mController;
    protected Pda4LauncherActivity mActivity;

    @Before
    public void startServer() throws Exception {
        mServer = createServer();
        LauncherStart.pointAt(mServer);
        LauncherStart.pauseFrames();
    }

    /** The payment status that hello answers, set by tests (the stand-in itself says free). */
    protected volatile String mStatus = "free";
    /** Hellos answered so far. */
    protected final AtomicInteger mHellos = new AtomicInteger();

    protected StubServer createServer() throws IOException {
        return new StubServer() {
            @Override
            protected JSONObject hello(JSONObject request) throws JSONException {
                mHellos.incrementAndGet();
                return super.hello(request).put("payment_status", mStatus).put("is_paid", !"free".equals(mStatus));
            }
        };
    }

    @After
    public void stopServer() {
        while (DialogView.getShownDialog() != null) {
            DialogView.getShownDialog().hide();
            LauncherStart.settleQuietly(300);
        }
        mServer.stop();
    }

    protected Pda4LauncherActivity launch() throws Exception {
        mController = Robolectric.buildActivity(Pda4LauncherActivity.class, LauncherStart.homeIntent()).setup();
        mActivity = mController.get();
        settle(1500);
        return mActivity;
    }

    protected void settle(long millis) throws InterruptedException {
        LauncherStart.settle(millis);
    }

    /** One press of a key, down then up, as the remote sends it. */
    protected void press(int keyCode) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        mActivity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        mActivity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
        settle(400);
    }

    /** D-pad presses spelled U, D, L, R and C (centre); spaces are skipped. */
    protected void dpad(String keys) throws InterruptedException {
        for (char key : keys.replace(" ", "").toCharArray())
            press(KeyEvent.KEYCODE_DPAD_UP + "UDLRC".indexOf(key));
    }

    /** A tap in the middle of a view, down then up. */
    protected void tap(View view) throws InterruptedException {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        float x = xy[0] + view.getWidth() / 2f, y = xy[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        mActivity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        mActivity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        settle(400);
    }

    /** The visible texts under a view, joined by '|'. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    /** The titles of all the carousel's items, joined by '|'. */
    protected String carousel() {
        return LauncherStart.carousel(mActivity);
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }
}
