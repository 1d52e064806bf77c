package com.tellelin.ewrs.webserver;

import java.util.HashMap;
import java.util.Map;

/** The web server's modules by the path suffix they serve. */
public class ModuleMgr {

    private final Map<String, IWebModule> modules = new HashMap<>();

    public synchronized void setModule(String suffix, IWebModule module) {
        modules.put(suffix.toLowerCase(), module);
    }

    public synchronized IWebModule getModule(String suffix) {
        return modules.get(suffix.toLowerCase());
    }

    /** The module for a request path: the text after the last dot of its last segment. */
    public IWebModule findModule(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : getModule(name.substring(dot + 1));
    }

    public synchronized void clear() {
        for (IWebModule module : modules.values()) {
            module.release();
        }
        modules.clear();
    }
}
