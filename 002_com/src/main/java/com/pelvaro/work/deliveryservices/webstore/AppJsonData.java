package com.pelvaro.work.deliveryservices.webstore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * One installed store app as the web store's stock update lists it: the app's unique name (its
 * resource id on the store) and the name shown to the user.
 */
public class AppJsonData {
    public final String m_uniqueAppName;
    public final String m_appName;

    public AppJsonData(String uniqueAppName, String appName) {
        m_uniqueAppName = uniqueAppName;
        m_appName = appName;
    }

    /**
     * The stock update's body: {"apps":[{"id":..,"name":..},..]}; an empty or null list gives an
     * empty array.
     */
    public static String toJsonString(List<AppJsonData> apps) {
        JSONArray array = new JSONArray();
        try {
            if (apps != null) {
                for (AppJsonData app : apps) {
                    JSONObject item = new JSONObject();
                    item.put("id", app.m_uniqueAppName);
                    item.put("name", app.m_appName);
                    array.put(item);
                }
            }
            return new JSONObject().put("apps", array).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
