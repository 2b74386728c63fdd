/*
 * One ad read from JSON. getInt and getString throw JSONException when "id", "img" or "url" is
 * missing.
 */
package com.belledor.common.server.model.incoming;

import com.belledor.common.server.model.IncomingJSON;

import org.json.JSONException;
import org.json.JSONObject;

public class Ad extends IncomingJSON {

    public int id;
    public String url;
    public String image;

    @Override
    public void deserialize(JSONObject json) throws JSONException {
        id = json.getInt("id");
        image = json.getString("img");
        url = json.getString("url");
    }
}
