/*
 * Reads a payment status cached in private preferences and asks the server again in the background
 * on each check. checkAuth returns the cached status at once while it is under 30 days old. The
 * AsyncTask then stores the server's status, check time and block image address, and hands the
 * response to the caller's callback on the UI thread. getBlockImageUrl reads the address that this
 * refresh stored.
 */
package com.belledor.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.belledor.common.base.MediatorActivity;
import com.belledor.common.server.model.incoming.HelloResponse;
import com.belledor.common.server.model.incoming.PaymentStatus;

public class AuthUtil {
    private static final int MAX_DAYS = 30;

    private static final String SHARED_PREFERENCES_PAYMENT_STATUS = "SHARED_PREFERENCES_PAYMENT_STATUS";
    private static final String SHARED_PREFERENCES_LAST_CHECK = "SHARED_PREFERENCES_LAST_CHECK";
    private static final String SHARED_PREFERENCES_BLOCK_URL = "SHARED_PREFERENCES_BLOCK_URL";

    /**
     * response is null when the server call threw; mustBlock comes from the cache's age before
     * this call, not from the response.
     */
    public interface AuthCallback {
        void run(HelloResponse response, boolean mustBlock);
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        // Kept apart from SettingsUtil's ".settings" file.
        String filename = context.getPackageName() + ".auth";
        return context.getSharedPreferences(filename, Context.MODE_PRIVATE);
    }

    @Nullable
    public static PaymentStatus checkAuth(final MediatorActivity mediatorActivity, final AuthCallback authCallback) {
        // Final so the anonymous task can read it; both branches assign it.
        final int diff;
        final SharedPreferences sharedPreferences = getSharedPreferences(mediatorActivity);
        PaymentStatus paymentStatus = null;
        if (sharedPreferences.contains(SHARED_PREFERENCES_PAYMENT_STATUS)
                && sharedPreferences.contains(SHARED_PREFERENCES_LAST_CHECK)) {
            int lastCheck = sharedPreferences.getInt(SHARED_PREFERENCES_LAST_CHECK, 0);
            int now = TimeUtil.currentUnixTime();
            diff = TimeUtil.diffDays(now, lastCheck);
            // Example: if diffDays gives 31, the cache is too old, null is returned and the
            // callback later gets mustBlock true even if the server answers.
            if (diff < MAX_DAYS) {
                // The stored value is the enum constant's name, written by onPostExecute below.
                paymentStatus = PaymentStatus.valueOf(sharedPreferences.getString(SHARED_PREFERENCES_PAYMENT_STATUS, PaymentStatus.free.toString()));
            }
        } else {
            // No cache counts as infinitely old, so the callback gets mustBlock true.
            diff = Integer.MAX_VALUE;
        }

        new AsyncTask<Void, Void, HelloResponse>() {
            @Override
            protected HelloResponse doInBackground(Void... params) {
                HelloResponse response = null;
                try {
                    response = mediatorActivity.getServer().hello();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return response;
            }

            @Override
            protected void onPostExecute(HelloResponse helloResponse) {
                HelloResponse response = helloResponse;
                // A failed call leaves the cached status and time unchanged, so the cache keeps
                // aging toward the limit.
                if (response != null) {
                    int now = TimeUtil.currentUnixTime();
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(SHARED_PREFERENCES_PAYMENT_STATUS, String.valueOf(response.paymentStatus));
                    editor.putInt(SHARED_PREFERENCES_LAST_CHECK, now);
                    editor.putString(SHARED_PREFERENCES_BLOCK_URL, response.block_image_url);
                    editor.apply();
                }

                authCallback.run(response, diff >= MAX_DAYS);
            }
        }.execute();
        // Returned before the server answers; null means no usable cache.
        return paymentStatus;
    }

    public static String getBlockImageUrl(Context context) {
        // Null until a server response has been stored by checkAuth.
        return getSharedPreferences(context).getString(SHARED_PREFERENCES_BLOCK_URL, null);
    }
}
