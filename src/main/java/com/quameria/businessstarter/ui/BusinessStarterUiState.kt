/*
 * Gathers every value the business starter screens read into one immutable data class: sync
 * status, authenticator state, account and registration, geographic departments with their own
 * loading and error flags, workspace members, OAuth and native Google sign-in progress, the app
 * snapshot, the dashboard report, inventory action state, and theme and language settings. Changes
 * are expected to produce new instances through the generated copy.
 */
package com.quameria.businessstarter.ui

import com.quameria.businessstarter.auth.AccountRecord
import com.quameria.businessstarter.auth.AuthenticatorUiState
import com.quameria.businessstarter.auth.GeoDepartment
import com.quameria.businessstarter.auth.NativeGoogleChallenge
import com.quameria.businessstarter.auth.OAuthPending
import com.quameria.businessstarter.auth.WorkspaceMember
import com.quameria.businessstarter.data.AppSnapshot
import com.quameria.businessstarter.data.DashboardReport
import com.quameria.businessstarter.inventory.InventoryAction
import com.quameria.businessstarter.sync.CloudSyncStatus

/**
 * With no arguments this gives the starting state: loading true, theme "SYSTEM", language "es",
 * empty lists, and every nullable field null.
 */
data class BusinessStarterUiState(
    val sync: CloudSyncStatus = CloudSyncStatus(),
    val authenticator: AuthenticatorUiState = AuthenticatorUiState(),
    val account: AccountRecord? = null,
    val hasRegisteredAccount: Boolean = false,
    val geo: List<GeoDepartment> = emptyList(),
    val geoLoading: Boolean = false,
    val geoError: String? = null,
    val cloudMembers: List<WorkspaceMember> = emptyList(),
    val oauthPending: OAuthPending? = null,
    val externalUrl: String? = null,
    val nativeGoogleChallenge: NativeGoogleChallenge? = null,
    val nativeGoogleFallback: String? = null,
    val snapshot: AppSnapshot = AppSnapshot(),
    val dashboardReport: DashboardReport? = null,
    val registrationVerificationEmail: String? = null,
    val entryTransition: Boolean = false,
    val loading: Boolean = true,
    val message: String? = null,
    val error: String? = null,
    val inventoryPending: Boolean = false,
    val serverOperationMessage: String? = null,
    val pendingInventoryAction: InventoryAction? = null,
    val themeMode: String = "SYSTEM",
    val language: String = "es",
    val dashboard: Boolean = false,
)
