/*
 * Callbacks an app install reports through: download start, progress values, download and install
 * completion, and the MDM install hand-off.
 */
package com.pelvaro.work.appmanagement;

import com.pelvaro.work.database.Dao.Application;

public interface IAppInstallProgressCallback {
    public void onDownloadStarting(Application application);
    public void onDownloadCompleted(boolean result);
    public void onInstallCompleted(boolean result);
    public void onUpdateDataProgessValue(final Integer intValue);
    public void onMdmAppInstall(final Application application);
}
