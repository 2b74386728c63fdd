/*
 * Reads the common.hello result: three flags, the payment status, an optional splash image URL,
 * and update details that are read only when an update is offered.
 */
package com.belledor.common.server.model.incoming;

import com.belledor.common.server.BaseServer;
import com.belledor.common.server.model.IncomingJSON;

import org.json.JSONException;
import org.json.JSONObject;

public class HelloResponse extends IncomingJSON {

    public boolean first_run;
    public boolean is_paid;
    public boolean update_available;
    public PaymentStatus paymentStatus;
    public String server_version;
    public String update_description;
    public String block_image_url;

    @Override
    public void deserialize(JSONObject json) throws JSONException {
        first_run = json.getBoolean("first_run");
        is_paid = json.getBoolean("is_paid");
        update_available = json.getBoolean("update_available");
        // valueOf needs the exact constant name. Any other string throws IllegalArgumentException,
        // which is not a JSONException and propagates out of hello.
        paymentStatus = PaymentStatus.valueOf(json.getString("payment_status"));
        block_image_url = json.opt("splash_url") instanceof JSONObject ?
                BaseServer.SERVER_PROTOCOL + "://" + BaseServer.SERVER_URL + "/" +
                        json.getJSONObject("splash_url").optString("splash_url")
                : null;
        // When no update is offered, server_version and update_description are not read and keep
        // their previous values, which are null on a new instance.
        if (update_available) {
            server_version = json.getString("server_version");
            update_description = json.getString("update_description");
        }
    }
}
