/*
 * Holds one process-wide actor, workspace, branch and report scope. update and clear replace all
 * four under the object's lock, so branchFor and scopeFor never see a mix of old and new values.
 */
package com.quameria.businessstarter.organization

object MobileBranchSession {
    @Volatile var actor = ""
        private set
    @Volatile var workspace = ""
        private set
    @Volatile var branch = ""
        private set
    @Volatile var reportScope = ""
        private set

    @Synchronized
    fun update(actor: String, workspace: String, branch: String, scope: String) {
        this.actor = actor
        this.workspace = workspace
        this.branch = branch
        reportScope = scope
    }

    @Synchronized
    fun clear() {
        actor = ""
        workspace = ""
        branch = ""
        reportScope = ""
    }

    /**
     * Returns an empty string, not null, when the stored actor or workspace differs, including
     * after clear.
     */
    @Synchronized
    fun branchFor(actorId: String, workspaceId: String): String =
        if (actor == actorId && workspace == workspaceId) branch else ""

    @Synchronized
    fun scopeFor(actorId: String, workspaceId: String): String =
        if (actor == actorId && workspace == workspaceId) reportScope else ""
}
