/*
 * Base for request bodies. Subclasses write their fields into a JSONObject they are given, and the
 * static serialize creates a fresh object and has the body fill it.
 */
package com.belledor.common.server.model;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class OutcomingJSON {

    public abstract void serialize(JSONObject result) throws JSONException;

    public static JSONObject serialize(OutcomingJSON json) {
        JSONObject result = new JSONObject();
        try {
            // A null body yields {}. A NullPointerException or JSONException is printed, and the
            // partly filled object is still returned, so a failing body never stops the request.
            if(json != null) {
                json.serialize(result);
            }
        } catch (NullPointerException | JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

}
