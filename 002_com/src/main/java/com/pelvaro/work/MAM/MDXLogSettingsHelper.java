/*
 * Builds a new MDXLogSettings whose five fields are assigned from the matching fields of a
 * LogSettings.
 */
package com.pelvaro.work.MAM;

import com.pelvaro.mdx.agent.interfaces.MDXLogSettings;
import com.pelvaro.work.log.LogSettings;

public class MDXLogSettingsHelper {    
    /**
     * A null argument throws NullPointerException.
     */
    public static MDXLogSettings create(LogSettings ls) {
        MDXLogSettings mdxLS = new MDXLogSettings();
        mdxLS.m_logClear = ls.m_logClear;
        mdxLS.m_logLevel = ls.m_logLevel;
        mdxLS.m_logReset = ls.m_logReset;
        mdxLS.m_logTargets = ls.m_logTargets;
        mdxLS.m_logUseWorxMail = ls.m_logUseWorxMail;
        return mdxLS;
    }
}
