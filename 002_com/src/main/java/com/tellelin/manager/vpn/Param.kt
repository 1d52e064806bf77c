/*
 * Holds one name and value string pair; two Params are equal when both strings match.
 */
package com.tellelin.manager.vpn

data class Param(
        val name: String,
        val value: String)
