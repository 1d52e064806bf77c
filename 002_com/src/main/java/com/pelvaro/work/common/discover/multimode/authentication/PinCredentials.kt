/*
 * User credentials extended with a PIN, with the pairing left to implementers.
 */
package com.pelvaro.work.common.discover.multimode.authentication

interface PinCredentials : UserCredentials {
    val pin: String
}
