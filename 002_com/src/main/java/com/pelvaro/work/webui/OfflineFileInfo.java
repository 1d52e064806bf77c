package com.pelvaro.work.webui;

import java.util.concurrent.Future;

/**
 * One web resource of an offline-cached site: its path in the manifest, the Last-Modified date and
 * ETag of the copy last fetched (written to the index file), and the download task while one runs.
 */
public class OfflineFileInfo {
    private String m_path;
    private String m_date;
    private String m_etag;
    private Future<?> m_future;

    public OfflineFileInfo(String path) {
        this(path, null, null);
    }

    public OfflineFileInfo(String path, String date, String etag) {
        m_path = path;
        m_date = date;
        m_etag = etag;
    }

    public String getPath() {
        return m_path;
    }

    public void setPath(String path) {
        m_path = path;
    }

    public String getDate() {
        return m_date;
    }

    public void setDate(String date) {
        m_date = date;
    }

    public String getEtag() {
        return m_etag;
    }

    public void setEtag(String etag) {
        m_etag = etag;
    }

    public Future<?> getFuture() {
        return m_future;
    }

    public void setFuture(Future<?> future) {
        m_future = future;
    }
}
