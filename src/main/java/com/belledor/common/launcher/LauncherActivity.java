/*
 * Activity that replaces the system wallpaper with plain black, shows an AppView, and forwards
 * resume, payment-status and back-key events to it. Every forward checks mAppView for null,
 * because the field is only assigned inside initialize.
 */
package com.belledor.common.launcher;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import com.belledor.common.base.MediatorActivity;
import com.belledor.common.launcher.view.AppView;
import com.belledor.common.server.model.incoming.PaymentStatus;

public class LauncherActivity extends MediatorActivity {
    private AppView mAppView;

    /**
     * Builds a 1×1 opaque black bitmap and sets it as the system wallpaper; any failure is only
     * printed, so startup continues.
     */
    private void setBlackWallpaper() {
        try {
            WallpaperManager wm = WallpaperManager.getInstance(this);
            wm.setBitmap(Bitmap.createBitmap(new int[]{0xFF000000}, 1, 1, Bitmap.Config.ARGB_8888));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean needHello() {
        return true;
    }

    @Override
    protected void initialize() {
        super.initialize();

        setBlackWallpaper();

        setContentView(R.layout.activity_main);

        mAppView = (AppView) findViewById(R.id.app_view);

        hideBlockScreen();

        // needHello returns true in this class, so hello() runs at the end of every initialize.
        if (needHello()) {
            hello();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only after initialization does a resume reload the app list and reset the key listener;
        // the listener is unregistered before it is registered again on each resume.
        if (isInitialized()) {
            if (mAppView != null) {
                mAppView.reloadApps();
                mAppView.unregisterAsKeyListener();
                mAppView.registerAsKeyListener();
                mAppView.onResume();
            }
        }

    }

    @Override
    public void paymentStatusChanged(PaymentStatus oldPaymentStatus, PaymentStatus newPaymentStatus) {
        super.paymentStatusChanged(oldPaymentStatus, newPaymentStatus);
        if (mAppView != null) {
            mAppView.paymentStatusChanged(oldPaymentStatus, newPaymentStatus);
        }
    }

    @Override
    public void onBackPressed() {
        if (mAppView != null) {
            // super.onBackPressed is not called, so the back key only reaches the app view, as a
            // synthetic key-down event.
            mAppView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
    }

    public String getWeatherPackageName() {
        return "com.accuweather.android";
    }

    public int getDefaultWallpaperDrawableId() {
        return R.drawable.bg_beton;
    }

}
