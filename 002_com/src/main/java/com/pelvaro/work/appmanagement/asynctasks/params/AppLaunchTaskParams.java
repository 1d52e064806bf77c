/*
 * Holds directly assigned inputs for an app launch task; there is no constructor, so every field
 * starts null or false until set.
 */
package com.pelvaro.work.appmanagement.asynctasks.params;

import com.pelvaro.work.Utils;
import com.pelvaro.work.database.AndroidDatabaseHelper;

public class AppLaunchTaskParams {
    public AndroidDatabaseHelper m_helper;
    public String m_AppRowId;
    public String m_appId;
    public String m_storeId;
    public String m_userId;
    public String m_profileRowId;
    public boolean m_IsAADReg;


    /**
     * Converts the stored string to an int, passing -1 to Utils.getInt as the fallback.
     */
    public int getProfileRowId() {
        return Utils.getInt(m_profileRowId, -1);
    }

    public int getAppRowId() {
        return Utils.getInt(m_AppRowId, -1);
    }
}
