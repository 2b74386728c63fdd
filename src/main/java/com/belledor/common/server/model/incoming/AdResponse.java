package com.belledor.common.server.model.incoming;

import com.belledor.common.server.model.IncomingJSON;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdResponse extends IncomingJSON {

    public Ad[] ads;

    /**
     * Prefix of every ad's image path.
     */
    public String img_base;

    /**
     * The object this was read from, kept so the list can be saved and read again.
     */
    public JSONObject jsonObject;

    @Override
    public void deserialize(JSONObject json) throws JSONException {
        jsonObject = json;
        img_base = json.getString("img_base");
        JSONArray adsArray = json.getJSONArray("ads");
        ads = new Ad[adsArray.length()];
        for(int i = 0; i < ads.length; i++) {
            ads[i] = new Ad();
            ads[i].deserialize(adsArray.getJSONObject(i));
        }
    }
}
