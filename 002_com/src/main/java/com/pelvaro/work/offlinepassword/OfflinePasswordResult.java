package com.pelvaro.work.offlinepassword;

import com.pelvaro.work.Result;

/**
 * The result of creating or changing the offline password: the status, and the reason that a
 * password rule gave for refusing it (null when the status's own text is to be shown).
 */
public class OfflinePasswordResult extends Result {
    public String m_errorString;
}
