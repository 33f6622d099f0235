/*
 * Decides whether a push data map belongs to the current actor, workspace and branch and carries
 * an acceptable event.
 */
package com.quameria.businessstarter.notifications

object PushEnvelope {
    private val allowedKinds = setOf("ORDER_CREATED", "ORDER_READY", "ORDER_DELIVERED_UNPAID", "INVENTORY_ALERT")

    fun accepts(data: Map<String, String>, actor: String, workspace: String, branch: String, now: Long): Boolean {
        if (actor.isBlank() || workspace.isBlank()) return false
        if (data["actorId"] != actor || data["workspaceId"] != workspace) return false
        val id = data["eventId"].orEmpty()
        val eventBranch = data["branchId"].orEmpty()
        val kind = data["kind"].orEmpty()
        val message = data["message"].orEmpty()
        // Rejects an empty or oversized event id or message, and any kind other than the three
        // order kinds and INVENTORY_ALERT.
        if (id.isBlank() || id.length > 160 || message.isBlank() || message.length > 450 || kind !in allowedKinds) return false
        // An event with no branch is accepted for every branch.
        if (eventBranch.isNotBlank() && eventBranch != branch) return false
        val createdAt = data["createdAt"]?.toLongOrNull() ?: return false
        // Accepts timestamps up to 60 seconds ahead of now and up to 48 hours (172,800,000 ms)
        // behind it.
        return createdAt <= now + 60_000L && createdAt >= now - 172_800_000L
    }
}
