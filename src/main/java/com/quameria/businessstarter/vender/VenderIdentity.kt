/*
 * Identifies a vender session by actor, workspace and branch; the key ignores reportScope.
 */
package com.quameria.businessstarter.vender

data class VenderIdentity(
    val actor: String,
    val workspace: String,
    val branch: String,
    val reportScope: String = ""
) {
    val key: String
        get() = "vender|$actor|$workspace|$branch"
}
