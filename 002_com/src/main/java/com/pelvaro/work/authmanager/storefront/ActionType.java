package com.pelvaro.work.authmanager.storefront;

/** What a login step asks the store client to do next. */
public enum ActionType {
    Login
}
