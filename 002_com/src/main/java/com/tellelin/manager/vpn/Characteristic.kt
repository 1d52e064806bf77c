/*
 * Bundles a type string, its Param list and lockDownSet; as a data class, equality compares all
 * three.
 */
package com.tellelin.manager.vpn

data class Characteristic(
        val type: String,
        val params: List<Param>,
        val lockDownSet: Set<String>)
