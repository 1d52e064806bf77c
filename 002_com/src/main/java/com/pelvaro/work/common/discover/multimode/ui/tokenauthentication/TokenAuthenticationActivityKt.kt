/*
 * Holds the fragment tag shared by the activity's transaction and lookups.
 */
package com.pelvaro.work.common.discover.multimode.ui.tokenauthentication

const val AUTH_FRAGMENT = "AUTH_FRAGMENT"
