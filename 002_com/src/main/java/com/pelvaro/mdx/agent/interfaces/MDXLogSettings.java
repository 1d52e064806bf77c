/*
 * Log level and target values, plus three flags: clear defaults off, the other two default on.
 */
package com.pelvaro.mdx.agent.interfaces;

public class MDXLogSettings {
    public int m_logLevel;
    public int m_logTargets;
    public boolean m_logClear = false;
    public boolean m_logReset = true;
    public boolean m_logUseWorxMail = true;
}
