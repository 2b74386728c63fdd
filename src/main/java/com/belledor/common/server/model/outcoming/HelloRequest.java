/*
 * Body of the hello call and the source of the identifiers in every request envelope. A static
 * initializer reads the device and app hashes from MediatorApplication, the OS release and the app
 * version name once, so the class must first load after that application instance exists. INSTANCE
 * is the only object because the constructor is private. Its fields copy Build values when it is
 * created, and serialize writes all of them.
 */
package com.belledor.common.server.model.outcoming;

import android.os.Build;

import com.belledor.common.base.MediatorApplication;
import com.belledor.common.server.model.OutcomingJSON;

import org.json.JSONException;
import org.json.JSONObject;

public class HelloRequest extends OutcomingJSON {

    /**
     * The only mutable identifier. getRequest reads it on every call, so it must be set before the
     * requests that should carry it.
     */
    public static String DEALER_KEY = "";
    public static final String DEV_HASH;
    public static final String APP_HASH;
    public static final String DEV_VERSION;
    public static final String APP_VERSION;
    static {
        MediatorApplication context = MediatorApplication.getInstance();
        DEV_HASH = context.getDevHash();
        APP_HASH = context.getAppHash();
        DEV_VERSION = Build.VERSION.RELEASE;
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        APP_VERSION = version;
    }

    /**
     * Static initializers run in textual order, so this must stay after the static block. If it
     * moved above the block, app_version would be read before APP_VERSION is assigned and would
     * stay null.
     */
    public static final HelloRequest INSTANCE = new HelloRequest();

    public String brand = Build.BRAND;
    public String model = Build.MODEL;
    public String product = Build.PRODUCT;
    public String device = Build.DEVICE;
    public String hardware = Build.HARDWARE;
    public String dev_version = Build.VERSION.RELEASE;
    public String app_version = APP_VERSION;

    private HelloRequest() {}

    @Override
    public void serialize(JSONObject json) throws JSONException {
        json.put("brand", brand);
        json.put("model", model);
        json.put("product", product);
        json.put("device", device);
        json.put("hardware", hardware);
        json.put("dev_version", dev_version);
        json.put("app_version", app_version);
    }
}
