/*
 * Marker type for the result of an authentication step.
 */
package com.pelvaro.work.common.discover.multimode.data

interface AuthenticationInfo
