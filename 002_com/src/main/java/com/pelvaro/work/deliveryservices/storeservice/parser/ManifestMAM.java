package com.pelvaro.work.deliveryservices.storeservice.parser;

import java.util.HashMap;

/**
 * The manifest of a wrapped (MDX) app: its values by name (PackageName, PublicKeyHash, ...).
 */
public class ManifestMAM {
    public static final String PACKAGE_NAME = "PackageName";

    public final HashMap<String, String> m_map = new HashMap<String, String>();

    public String getPkgName() {
        return m_map.get(PACKAGE_NAME);
    }
}
