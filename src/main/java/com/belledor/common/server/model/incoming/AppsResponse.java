/*
 * Reads the common.apps result into two arrays of App, paid_apps and god_apps, each filled by an
 * identical loop. A missing or null key gives an empty array rather than null, so callers can
 * iterate without checks. Each App reads its title, an image URL from "url", a package name and an
 * optional single category.
 */
package com.belledor.common.server.model.incoming;

import com.belledor.common.server.model.IncomingJSON;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsResponse extends IncomingJSON {

    public App[] paid_apps;

    public App[] god_apps;

    /**
     * This is an inner, non-static class, so each App holds a reference to its enclosing
     * AppsResponse and can only be created through one, as deserialize does.
     */
    public class App extends IncomingJSON {

        public String title;
        public String packageName;
        public String[] categories;
        public String imageUrl;

        @Override
        public void deserialize(JSONObject json) throws JSONException {
            title = json.getString("title");
            imageUrl = json.getString("url");
            // categories always has length 0 or 1. A null or absent "category" gives the empty
            // array.
            categories = json.isNull("category") ? new String[0] : new String[] { json.getString("category") };
            packageName = json.getString("package");
        }
    }

    @Override
    public void deserialize(JSONObject json) throws JSONException {
        // isNull is true both for an absent key and for an explicit JSON null.
        if(json.isNull("paid_apps")) {
            paid_apps = new App[0];
        }
        else {
            // If the key holds a value that is not an array, getJSONArray throws and the whole
            // parse is aborted.
            JSONArray appsArray = json.getJSONArray("paid_apps");
            paid_apps = new App[appsArray.length()];
            for(int i = 0; i < paid_apps.length; i++) {
                paid_apps[i] = new App();
                paid_apps[i].deserialize(appsArray.getJSONObject(i));
            }
        }

        if(json.isNull("god_apps")) {
            god_apps = new App[0];
        }
        else {
            JSONArray appsArray = json.getJSONArray("god_apps");
            god_apps = new App[appsArray.length()];
            for (int i = 0; i < god_apps.length; i++) {
                god_apps[i] = new App();
                god_apps[i].deserialize(appsArray.getJSONObject(i));
            }
        }
    }
}
