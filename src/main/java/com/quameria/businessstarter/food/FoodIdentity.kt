/*
 * Bundles actor, workspace and branch, exposing a pipe-joined key and an optional branch query
 * suffix.
 */
package com.quameria.businessstarter.food

import java.net.URLEncoder

data class FoodIdentity(
    val actor: String,
    val workspace: String,
    val branch: String
) {
    val key: String get() = "$actor|$workspace|$branch"
    /**
     * A blank branch gives an empty suffix, so no branchId parameter is added.
     */
    val query: String
        get() = if (branch.isBlank()) "" else "&branchId=${
            URLEncoder.encode(branch, "UTF-8")
        }"
}
