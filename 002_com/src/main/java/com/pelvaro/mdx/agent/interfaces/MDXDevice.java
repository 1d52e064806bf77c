/*
 * Public fields holding one device's token, name and management id.
 */
package com.pelvaro.mdx.agent.interfaces;

public class MDXDevice {
    public String token;
    public String name;
    public int managementId;
}
