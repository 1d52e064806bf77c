/*
 * Keys under which Credentials implementations name their values in asPairs.
 */
package com.pelvaro.work.common.discover.multimode.authentication

const val CREDENTIALS_USERNAME = "username"
const val CREDENTIALS_PASSWORD = "password"
const val CREDENTIALS_PIN = "pin"
const val CREDENTIALS_IDP_TOKEN = "oidccode"
const val CREDENTIALS_INVITATION_TOKEN = "epasstoken"
