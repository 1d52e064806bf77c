package com.pelvaro.work.deliveryservices.webstore;

import com.pelvaro.work.database.Dao.Application;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * One installed app in the web store's stock update: the store's unique name of the app (its
 * resource id), its display name and its package.
 */
public class AppJsonData {

    public final String m_uniqueAppName;
    public final String m_appName;
    public final String m_packageName;

    public AppJsonData(Application application) {
        m_uniqueAppName = application.m_dsResourceId;
        m_appName = application.m_fName;
        m_packageName = application.m_mamPackage;
    }

    /** The apps as a JSON array of {"uniqueAppName", "appName", "packageName"} objects. */
    public static String toJsonString(List<AppJsonData> apps) {
        JSONArray array = new JSONArray();
        try {
            for (AppJsonData app : apps) {
                JSONObject item = new JSONObject();
                item.put("uniqueAppName", app.m_uniqueAppName);
                item.put("appName", app.m_appName);
                item.put("packageName", app.m_packageName);
                array.put(item);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return array.toString();
    }
}
