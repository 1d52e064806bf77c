/*
 * Holds one server endpoint: host, port, path, proxy, SSL and certificate flags, an optional IPv4
 * range and an instance name. It can be built from a URL string or from stored preferences. Both
 * factories derive path from the instance, adding a leading slash when one is missing and
 * appending /nps. toString and getServer render the endpoint in two different text forms, and
 * equals compares every field except instance.
 */
package com.tellelin.communication;

import android.content.Context;

import com.pelvaro.work.common.WorkUtils;
import com.tellelin.autodiscovery.DiscoveryManager;
import com.tellelin.monitor.Monitor;

/**
 * This class gives information contained in server descriptor.
 */
public class ServletDef implements Cloneable {

    public String hostname;
    public int port;
    public String path;
    public boolean useProxy;
    public boolean useSSL;
    public boolean useCert;
    /**
     * These defaults mean no range, and neither factory changes them.
     */
    public long ipBegin = 0L;
    public long ipEnd = -1L;
    public String instance;

    @Override
    protected Object clone() {
        // Builds a new ServletDef field by field instead of calling super.clone, so the result is
        // always a plain ServletDef.
        ServletDef _servDef = new ServletDef();
        _servDef.hostname = hostname != null ? new String(hostname) : null;
        _servDef.port = port;
        _servDef.path = path != null ? new String(path) : null;
        _servDef.useSSL = useSSL;
        _servDef.useProxy = useProxy;
        _servDef.useCert = useCert;
        _servDef.ipBegin = ipBegin;
        _servDef.ipEnd = ipEnd;
        _servDef.instance = instance;
        return _servDef;

    }

    @Override
    public String toString() {
        String _s = "server = " + "http" + (useSSL ? "s" : "") + "://" + hostname + ":" + port + path;
        // ipBegin and ipEnd hold IPv4 addresses packed into the low 32 bits; for example,
        // 0xC0A80001 prints as 192.168.0.1. The range is printed unless both values are 0, or
        // ipBegin is 0 and ipEnd keeps its default of -1.
        if (ipBegin != 0 || (ipEnd != 0 && ipEnd != -1L)) {
            // The top octet is taken by the shift alone; each lower octet is shifted and then
            // reduced modulo 256.
            _s += " (" + (ipBegin >> 24) + "." + (ipBegin >> 16) % 256 + "." + (ipBegin >> 8) % 256 + "." + ipBegin % 256;
            _s += " to " + (ipEnd >> 24) + "." + (ipEnd >> 16) % 256 + "." + (ipEnd >> 8) % 256 + "." + ipEnd % 256 + ")";
        }
        return _s;
    }


    public String getServer() {
        String _port = port == -1 ? "" : ":" + port;
        return "http" + (useSSL ? "s" : "") + "://" + hostname + _port + "/" + instance;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so a subclass instance never equals a ServletDef.
        if (obj.getClass() != this.getClass()) {
            return false;
        }

        ServletDef _servDef = (ServletDef) obj;

        return ipBegin == _servDef.ipBegin &&
                ipEnd == _servDef.ipEnd &&
                useProxy == _servDef.useProxy &&
                useSSL == _servDef.useSSL &&
                port == _servDef.port &&
                useCert == _servDef.useCert &&
                hostname.compareTo(_servDef.hostname) == 0 &&
                path.compareTo(_servDef.path) == 0;
    }

    /**
     * create a ServletDef from an url.
     *
     * @param url a hostname or hostname:port or "http[s]://hostname[:port]" or "http[s]://hostname[:port]/instance"
     * @return the ServletDef object.
     */
    public static ServletDef fromURL(String url) {
        ServletDef _res = new ServletDef();
        _res.port = 443;
        _res.useSSL = true;
        _res.instance = DiscoveryManager.getInstanceName(Monitor.getAppContext());

        if (url.startsWith("https://")) {
            url = url.substring("https://".length(), url.length());
        } else if (url.startsWith("http://")) {
            url = url.substring("http://".length(), url.length());
        }

        int _idx = url.indexOf("/");
        if (_idx != -1) {
            _res.instance = url.substring(_idx + 1, url.length());
            url = url.substring(0, _idx);
        } else {
            _idx = url.indexOf(".zc.vendor.example");
            if (_idx > 0) {
                _res.instance = url.substring(0, _idx);
            }
        }

        int _portStartIdx = url.indexOf(":");
        if (_portStartIdx != -1) {

            try {
                // A port that fails to parse leaves 443, but the text after the colon is still
                // removed from the hostname.
                _res.port = Integer.parseInt(url.substring(_portStartIdx + 1, url.length()));
            } catch (NumberFormatException _e) {
                // keep the default port
            }
            url = url.substring(0, _portStartIdx);
        }
        _res.hostname = new String(url);
        // A leading slash is not doubled: instance /a and instance a both give path /a/nps.
        if (_res.instance.startsWith("/"))
            _res.path = _res.instance + "/nps";
        else
            _res.path = "/" + _res.instance + "/nps";

        return _res;
    }


    /**
     * Every value comes from WorkUtils instead of being parsed, and ipBegin and ipEnd keep their
     * defaults.
     */
    public static ServletDef fromSharedPrefence(Context ctx) {
        ServletDef _res = new ServletDef();
        _res.hostname = WorkUtils.getHostname(ctx);
        _res.port = WorkUtils.getPortNumber(ctx);
        _res.instance = WorkUtils.getInstance(ctx);
        _res.useSSL = WorkUtils.getUseSSL(ctx);
        _res.useProxy = WorkUtils.getUseProxy(ctx);
        _res.useCert = WorkUtils.getUseCert(ctx);
        if (_res.instance.startsWith("/"))
            _res.path = _res.instance + "/nps";
        else
            _res.path = "/" + _res.instance + "/nps";
        return _res;
    }


}
