package com.belledor.common.server.model;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class IncomingJSON {

    public abstract void deserialize(JSONObject json) throws JSONException;

    /**
     * Never throws. Null input leaves the object as it is, and a failure is printed and keeps
     * whatever was read so far.
     */
    public static void deserialize(IncomingJSON result, JSONObject json) {
        try {
            if(json != null) {
                result.deserialize(json);
            }
        } catch (NullPointerException | JSONException e) {
            e.printStackTrace();
        }
    }

}
