/*
 * Request body for ad.click. It holds one ad id, set at construction, and writes it as the "id"
 * field.
 */
package com.belledor.common.server.model.outcoming;

import com.belledor.common.server.model.OutcomingJSON;

import org.json.JSONException;
import org.json.JSONObject;

public class AdClickRequest extends OutcomingJSON {

    public int id;

    public AdClickRequest(int id) {
        this.id = id;
    }

    @Override
    public void serialize(JSONObject result) throws JSONException {
        result.put("id", id);
    }
}
