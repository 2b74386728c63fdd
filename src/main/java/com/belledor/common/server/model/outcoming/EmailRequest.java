/*
 * Request body for common.email that writes the address under "email". If the address is null,
 * JSONObject.put removes the key, so the field is left out.
 */
package com.belledor.common.server.model.outcoming;

import com.belledor.common.server.model.OutcomingJSON;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailRequest extends OutcomingJSON {

    public String email;

    public EmailRequest(String email) {
        this.email = email;
    }

    @Override
    public void serialize(JSONObject json) throws JSONException {
        json.put("email", email);
    }
}
