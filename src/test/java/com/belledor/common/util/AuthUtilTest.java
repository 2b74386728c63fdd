package com.belledor.common.util;

import android.content.Context;

import com.belledor.common.launcher.LauncherTestSupport;
import com.belledor.common.server.model.incoming.PaymentStatus;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;

public class AuthUtilTest extends LauncherTestSupport {
    /** A server that refuses every hello, so only the cache tells the status. */
    @Override
    protected StubServer createServer() throws IOException {
        return new StubServer() {
            @Override
            protected JSONObject hello(JSONObject request) {
                throw new IllegalArgumentException("No hello");
            }
        };
    }

    /** The status cached under 30 days holds; an older one falls back to free. */
    @Test
    public void cachedStatusHoldsThirtyDays() throws Exception {
        cache(29);
        launch();
        assertEquals(PaymentStatus.paid, mActivity.getPaymentStatus());
        cache(30);
        mController.pause().resume();
        settle(1000);
        assertEquals(PaymentStatus.free, mActivity.getPaymentStatus());
    }

    /** "paid", last checked the given days ago. */
    private static void cache(int days) {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(context.getPackageName() + ".auth", Context.MODE_PRIVATE).edit()
                .putString("SHARED_PREFERENCES_PAYMENT_STATUS", "paid")
                .putInt("SHARED_PREFERENCES_LAST_CHECK", TimeUtil.currentUnixTime() - days * 24 * 3600)
                .commit();
    }
}
