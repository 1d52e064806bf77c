package com.pelvaro.work;

/**
 * The kind of account the app serves, by the server it enrolled with: app management only (store),
 * device management only, or both. INAVLID marks a value that could not be read. The name is what
 * travels in intents ("typeOfServerIntentKey") and is read back with valueOf.
 */
public enum ServerType {
    MAM_TYPE,
    MDM_TYPE,
    MAM_MDM_TYPE,
    INAVLID
}
