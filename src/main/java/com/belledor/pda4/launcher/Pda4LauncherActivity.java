package com.belledor.pda4.launcher;

import com.belledor.common.launcher.LauncherActivity;
import com.belledor.common.server.model.outcoming.HelloRequest;

/** Pda4 launcher that uses the free 'YoWindow' app for weather. */
public class Pda4LauncherActivity extends LauncherActivity {
    public Pda4LauncherActivity() {
        // Static field, so each new activity instance rewrites the dealer key shared by every
        // HelloRequest.
        HelloRequest.DEALER_KEY = "YOUR_DEALER_KEY";
    }

    @Override
    public String getWeatherPackageName() {
        return "yo.app.free";
    }
}
