/*
 * Client for a JSON API that is reached through one endpoint. Each public call picks a method name
 * and an optional OutcomingJSON body. getRequest wraps the body in an envelope with device and app
 * identifiers, and post or saveFile sends it through NetworkUtil. post returns the "result"
 * object, or throws ServerException when "error" is non-null. saveFile passes the response to
 * NetworkUtil along with the caller's stream. In both paths IOException becomes NetworkException
 * and JSONException becomes ServerException. SERVER_URL and SERVER_PROTOCOL are mutable statics,
 * read on every call and also by HelloResponse.
 */
package com.belledor.common.server;

import android.content.Context;
import android.util.DisplayMetrics;

import com.belledor.common.server.exception.NetworkException;
import com.belledor.common.server.exception.ServerException;
import com.belledor.common.server.model.IncomingJSON;
import com.belledor.common.server.model.OutcomingJSON;
import com.belledor.common.server.model.incoming.AdResponse;
import com.belledor.common.server.model.incoming.AppsResponse;
import com.belledor.common.server.model.incoming.HelloResponse;
import com.belledor.common.server.model.outcoming.AdClickRequest;
import com.belledor.common.server.model.outcoming.EmailRequest;
import com.belledor.common.server.model.outcoming.HelloRequest;
import com.belledor.common.util.NetworkUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseServer {

    public static String SERVER_URL = "server.example";
    public static String SERVER_PROTOCOL = "https";

    protected String getApiUrl() {
        return String.format("%s://%s/api", SERVER_PROTOCOL, SERVER_URL);
    }

    /**
     * Builds the envelope shared by post and saveFile. The first read of HelloRequest runs its
     * static initializer, which calls MediatorApplication.getInstance(). The language is fixed to
     * "ru". A null args still sends "params" as {}, because OutcomingJSON.serialize skips a null
     * body.
     */
    protected JSONObject getRequest(String method, OutcomingJSON args) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("dev_hash", HelloRequest.DEV_HASH);
        request.put("app_hash", HelloRequest.APP_HASH);
        request.put("dealer_key", HelloRequest.DEALER_KEY);
        request.put("lang", "ru");
        request.put("method", method);
        request.put("params", OutcomingJSON.serialize(args));

        return request;
    }

    protected JSONObject post(String method, OutcomingJSON args) throws NetworkException, ServerException {
        try {
            JSONObject request = getRequest(method, args);

            JSONObject response = NetworkUtil.getJSONObject(getApiUrl(), request.toString());

            // "error" counts only when it is present and not JSON null, so a reply with "error":
            // null falls through to "result".
            if(response.has("error") && !response.isNull("error")) {
                throw new ServerException(response.getString("error"));
            }

            // getJSONObject throws JSONException when "result" is missing or is not an object, and
            // the catch below reports that as ServerException.
            return response.getJSONObject("result");
        }
        catch(IOException e) {
            throw new NetworkException(e);
        } catch (JSONException e) {
            // This is also reached when getRequest fails to build the envelope, not only when the
            // response is malformed.
            throw new ServerException("JSON returned by server is invalid.");
        }
    }

    /**
     * Sends the same envelope as post, but hands the response to NetworkUtil.saveFile with out
     * instead of parsing it here. Nothing in this method inspects an "error" field.
     */
    protected void saveFile(String method, OutcomingJSON args, FileOutputStream out) throws NetworkException, ServerException {
        try {
            JSONObject request = getRequest(method, args);
            NetworkUtil.saveFile(getApiUrl(), request.toString(), out);
        }
        catch(IOException e) {
            throw new NetworkException(e);
        } catch (JSONException e) {
            throw new ServerException("JSON returned by server is invalid.");
        }
    }

    public HelloResponse hello() throws NetworkException, ServerException {
        // The body is the shared HelloRequest singleton, so every hello sends the same device
        // fields.
        JSONObject json = post("common.hello", HelloRequest.INSTANCE);
        HelloResponse result = new HelloResponse();
        IncomingJSON.deserialize(result, json);
        return result;
    }

    public void email(EmailRequest request) throws NetworkException, ServerException {
        // The returned result is discarded; success means only that no exception was thrown.
        post("common.email", request);
    }

    public AdResponse adList() throws NetworkException, ServerException {
        // A null body goes out as an empty "params" object.
        JSONObject json = post("ad.list", null);
        AdResponse result = new AdResponse();
        IncomingJSON.deserialize(result, json);
        return result;
    }

    public void adClick(int id) throws NetworkException, ServerException {
        post("ad.click", new AdClickRequest(id));
    }

    public void update(FileOutputStream out) throws NetworkException, ServerException {
        saveFile("common.update", null, out);
    }

    public void install(final String packageName, FileOutputStream out) throws NetworkException, ServerException {
        saveFile("common.install", new OutcomingJSON(){
            @Override
            public void serialize(JSONObject json) throws JSONException {
                json.put("package_name", packageName);
            }
        }, out);
    }

    /**
     * Works in two steps: post returns an object whose "url" is then downloaded into file with the
     * two-argument NetworkUtil.saveFile. A missing "url" throws JSONException straight to the
     * caller, which is why only this method declares it.
     */
    public void applink(final String packageName, File file) throws NetworkException, ServerException, JSONException {
        JSONObject result = post("common.applink", new OutcomingJSON(){
            @Override
            public void serialize(JSONObject json) throws JSONException {
                json.put("name", packageName);
            }
        });

        try {
            NetworkUtil.saveFile(result.getString("url"), file);
        }
        catch(IOException e) {
            throw new NetworkException(e);
        }
    }

    /**
     * Maps densityDpi to resource bucket names. DENSITY_TV counts as hdpi. Any unlisted density,
     * such as 300, sends "unknown".
     */
    private String getDensity(Context context) {
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                return "ldpi";
            case DisplayMetrics.DENSITY_MEDIUM:
                return "mdpi";
            case DisplayMetrics.DENSITY_TV:
            case DisplayMetrics.DENSITY_HIGH:
                return "hdpi";
            case DisplayMetrics.DENSITY_XHIGH:
            // DENSITY_280 sits between hdpi and xhdpi and is rounded up to xhdpi. Likewise 360,
            // 400 and 420 go to xxhdpi, and 560 goes to xxxhdpi.
            case DisplayMetrics.DENSITY_280:
                return "xhdpi";
            case DisplayMetrics.DENSITY_400:
            case DisplayMetrics.DENSITY_360:
            case DisplayMetrics.DENSITY_420:
            case DisplayMetrics.DENSITY_XXHIGH:
                return "xxhdpi";
            case DisplayMetrics.DENSITY_560:
            case DisplayMetrics.DENSITY_XXXHIGH:
                return "xxxhdpi";
            default:
                return "unknown";
        }
    }

    /**
     * The anonymous body captures context, and getDensity runs only when post serializes it.
     */
    public AppsResponse apps(final Context context) throws NetworkException, ServerException {
        JSONObject result = post("common.apps", new OutcomingJSON(){
            @Override
            public void serialize(JSONObject json) throws JSONException {
                // If getDensity throws NullPointerException, for example on a null context,
                // OutcomingJSON.serialize prints it and the request is sent without "density".
                json.put("density", getDensity(context));
            }
        });

        AppsResponse response = new AppsResponse();
        IncomingJSON.deserialize(response, result);
        return response;
    }

}
