/*
 * Builds the context request from the identity, optional branch and point, and paging parameters,
 * and returns the JSON response the controller's transport produces.
 */
package com.quameria.businessstarter.vender

import org.json.JSONObject

/**
 * A blank branch or point leaves that parameter out of the query entirely, while workspace and
 * order bucket are always encoded and sent.
 */
internal suspend fun fetchContext(
    controller: VenderController,
    identity: VenderIdentity,
    point: String,
    orderOffset: Int,
    quoteOffset: Int,
    orderBucket: String,
): JSONObject = controller.transport.request(
    "GET",
    "/v1/vender/context?workspace_id=${controller.enc(identity.workspace)}${
        if (identity.branch.isBlank()) "" else "&branchId=${controller.enc(identity.branch)}"
    }${
        if (point.isBlank()) "" else "&pointId=${controller.enc(point)}"
    }&pagedCatalog=true&orderOffset=$orderOffset&quoteOffset=$quoteOffset&orderBucket=${controller.enc(orderBucket)}",
    null,
)
