/*
 * Authentication info variant that carries no data at all.
 */
package com.pelvaro.work.common.discover.multimode.data

class EmptyAuthenticationInfo : AuthenticationInfo
