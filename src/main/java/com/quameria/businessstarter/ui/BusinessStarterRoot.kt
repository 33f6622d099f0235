/*
 * Decides what the app shows and wires the main workspace to the view model. BusinessStarterRoot
 * collects view model flows and walks a fixed ladder of gate screens (launch, sign-in, profile,
 * legal consent, deletion, onboarding, access recovery, bootstrap, cloud preparation) before it
 * composes MainWorkspace. MainWorkspace keeps navigation and dialog flags as MutableState objects
 * and hands those same instances down through WorkspaceContent to MainWorkspaceDestinationContent,
 * which maps each AppDestination to a screen. Navigation goes through nav, which blocks admin-only
 * destinations and pushes a back stack that routeBack pops. Writes pass through allow, which turns
 * plan problems into dialog flags instead of running the call.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.quameria.businessstarter.food.FoodContract
import com.quameria.businessstarter.sync.CloudPreparingScreen
import org.json.JSONObject
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudDone
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.text.font.FontWeight
import com.quameria.businessstarter.auth.AccountRecord
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.PointOfSale
import androidx.compose.material.icons.outlined.SpaceDashboard
import androidx.compose.material3.Button
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfoV2
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.platform.LocalContext
import com.quameria.businessstarter.billing.MobileAccess
import com.quameria.businessstarter.billing.MobileFeature
import com.quameria.businessstarter.device.DevicePermissionOnboarding
import com.quameria.businessstarter.notifications.BusinessDeviceAlerts
import com.quameria.businessstarter.notifications.FcmDeviceRegistration
import com.quameria.businessstarter.notifications.NotificationInbox
import com.quameria.businessstarter.shared.BusinessSector
import androidx.compose.material3.adaptive.WindowAdaptiveInfo
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteScaffoldDefaults
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteType
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import com.quameria.businessstarter.billing.BillingSubscription
import com.quameria.businessstarter.food.FoodState
import com.quameria.businessstarter.inventory.InventoryAction
import com.quameria.businessstarter.organization.OrganizationContext
import androidx.compose.foundation.layout.PaddingValues
import com.quameria.businessstarter.auth.TeamMemberInput
import com.quameria.businessstarter.billing.BillingState
import com.quameria.businessstarter.data.ItemRecord
import com.quameria.businessstarter.finance.FinanceState
import com.quameria.businessstarter.legal.LegalComplianceState
import com.quameria.businessstarter.organization.BranchUiState
import com.quameria.businessstarter.shared.FiscalProfile
import com.quameria.businessstarter.vender.VenderState
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.LockClock
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import com.quameria.businessstarter.ui.theme.SoftlyWine
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign

/**
 * Root composable. It collects state, starts the account-level effects and then picks one screen
 * from a when chain in which the first matching branch wins, so the order of the branches is the
 * order of the gates. Each notification argument comes with a callback that the workspace calls
 * once the argument has been handled, so the caller can clear it and it is not handled again.
 */
@Composable
fun BusinessStarterRoot(
    vm: BusinessStarterViewModel,
    notificationOrder: String? = null,
    onNotificationOpened: () -> Unit = {},
    notificationInbox: Boolean = false,
    onNotificationInboxOpened: () -> Unit = {},
    notificationEvent: String? = null,
    onNotificationEventConsumed: () -> Unit = {},
    notificationItem: String? = null,
    onNotificationItemConsumed: () -> Unit = {}
) {
    // Saved with rememberSaveable, so the brand launch screen plays once and does not replay after
    // a configuration change. The loading scrim at the bottom also checks this flag so that it
    // never covers the launch screen.
    var opening by rememberSaveable { mutableStateOf(true) }
    // Each flow is collected with lifecycle awareness, so collection pauses while the screen is
    // below STARTED, and the delegated values always hold the latest emission at recomposition.
    val state by vm.state.collectAsStateWithLifecycle()
    val bootstrap by vm.bootstrap.collectAsStateWithLifecycle()
    val billing by vm.billing.state.collectAsStateWithLifecycle()
    val legalState by vm.legal.state.collectAsStateWithLifecycle()
    val entryFoodState by vm.food.state.collectAsStateWithLifecycle()
    val entryBranches by vm.branches.state.collectAsStateWithLifecycle()
    // Passes the pending native Google challenge and its browser fallback to the effect and sends
    // every outcome back to the view model. A credential always travels together with the
    // challenge it answers, so completeGoogleNative can match the two.
    NativeGoogleAuthEffect(
        challenge = state.nativeGoogleChallenge,
        fallbackUrl = state.nativeGoogleFallback,
        onCredential = { challenge, credential -> vm.completeGoogleNative(challenge, credential) },
        onCancelled = vm::nativeGoogleCancelled,
        onUnavailable = vm::nativeGoogleUnavailable,
        onFailed = vm::nativeGoogleFailed,
        onFallback = vm::beginGoogleBrowser,
        onFallbackDismissed = vm::dismissGoogleFallback
    )
    // True when FoodContract.manualFallback accepts the current food context for this workspace
    // id. In that case REVIEW_LICENSE no longer sends the user to access recovery, and a missing
    // organization snapshot no longer holds the user on the cloud-preparing screen (see the when
    // branches below).
    val foodManualAccess = FoodContract.manualFallback(entryFoodState.context, state.account?.workspace?.id)
    // Legal compliance only applies once a profile has been chosen.
    LaunchedEffect(state.account?.id, state.account?.profileSelectionRequired) {
        // takeUnless gives null both when there is no account and while profile selection is
        // pending, so legal state is bound to null until a profile exists. The effect is keyed on
        // the id and the flag, so a new account or a completed selection binds again.
        vm.legal.bind(state.account?.takeUnless { it.profileSelectionRequired }?.id)
    }
    // Billing binds only after legal acceptance. The workspace id is part of the key, so moving to
    // another workspace while acceptance holds binds billing again for the new workspace.
    LaunchedEffect(
        state.account?.id,
        state.account?.workspace?.id,
        state.account?.profileSelectionRequired,
        legalState.accepted
    ) {
        if (legalState.accepted) {
            vm.bindBilling()
        }
    }

    // Remembered so that the host keeps its queue across recompositions. It is shared by the
    // message effect below and the SnackbarHost at the bottom of the Box.
    val snackbar = remember { SnackbarHostState() }
    val uriHandler = LocalUriHandler.current
    // A message shows as a snackbar only when someone is signed in or when no error is pending.
    // Signed out with an error, the notice is left in state and AuthScreen shows the error
    // instead.
    LaunchedEffect(state.message) {
        // showSnackbar suspends until the snackbar is dismissed or times out, so clearNotice runs
        // afterwards. If the message changes first, the effect is cancelled and this clear never
        // happens for the old message.
        if (!state.message.isNullOrBlank() && (state.account != null || state.error == null)) {
            snackbar.showSnackbar(state.message.orEmpty())
            vm.clearNotice()
        }
    }
    // Opens the requested external URL. runCatching swallows an openUri failure, for example when
    // no app can handle the link. externalUrlOpened still runs, so the request is consumed either
    // way and is not retried by later recompositions.
    LaunchedEffect(state.externalUrl) {
        state.externalUrl?.let { url ->
            runCatching { uriHandler.openUri(url) }
            vm.externalUrlOpened()
        }
    }
    // refreshOnResume runs every time the lifecycle reaches STARTED, because repeatOnLifecycle
    // restarts its block on each return to the foreground. It only starts once a profile is chosen
    // and legal terms are accepted. A change of account, workspace, flag or owner cancels the loop
    // and evaluates the condition again.
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(
        state.account?.id,
        state.account?.workspace?.id,
        state.account?.profileSelectionRequired,
        legalState.accepted,
        lifecycleOwner
    ) {
        if (state.account?.profileSelectionRequired != true && legalState.accepted) {
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { vm.refreshOnResume() }
        }
    }
    // One Box layers the chosen screen, the snackbar host, the error dialog and the loading scrim,
    // in that drawing order.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        when {
            // Highest priority: while opening is true nothing else is considered, not even a
            // signed-in account. The callback flips opening and lets the ladder continue.
            opening -> BrandLaunchScreen { opening = false }
            // The entry transition plays only when an account exists. finishEntryTransition is
            // expected to clear entryTransition, after which the ladder falls through to the next
            // gates.
            state.entryTransition && state.account != null -> EntryTransitionScreen(state.account!!) { vm.finishEntryTransition() }
            // Every sign-in path (register, login, Microsoft, Google, verification) is handled
            // here. The error is shown inline rather than in the AlertDialog, which requires an
            // account.
            state.account == null -> AuthScreen(
                geo = state.geo,
                geoLoading = state.geoLoading,
                geoError = state.geoError,
                onReloadGeo = vm::reloadGeo,
                loading = state.loading,
                oauthPending = state.oauthPending,
                registrationVerificationEmail = state.registrationVerificationEmail,
                onRegister = vm::register,
                onLogin = vm::login,
                onResendVerification = vm::resendVerification,
                onAcknowledgeVerification = vm::acknowledgeRegistrationVerification,
                onMicrosoft = vm::beginMicrosoft,
                onGoogle = vm::beginGoogle,
                onCompleteMicrosoft = vm::completeMicrosoftLink,
                onCompleteMicrosoftCreate = vm::completeMicrosoftCreate,
                error = state.error
            )
            // The previous branch took the null-account case, so the !! operators from here on act
            // on a non-null account. Profile selection comes before legal consent, matching the
            // null binding done by the legal effect above.
            state.account!!.profileSelectionRequired -> MobileProfileScreen(state.account!!.workspace?.name.orEmpty(), state.loading, vm::profileAction, vm::logout)
            // The consent screen stays up until the legal state has been checked and has been
            // accepted. Billing binding and resume refreshes also wait on legalState.accepted.
            !legalState.checked || !legalState.accepted -> LegalConsentScreen(legalState, vm::acceptLegal, vm.legal::refresh, vm::logout)
            // An account whose deletion is REQUESTED or PROCESSING sees only the submitted screen
            // with logout. Any other status, including blank, falls through.
            legalState.deletionStatus in setOf("REQUESTED", "PROCESSING") ->
                AccountDeletionSubmittedScreen(legalState, vm::logout)
            // A managed account with no workspace and no linked workspace can only log out. If a
            // workspace exists or one is linked, the onboarding branches below are used instead.
            state.account!!.eligibility.managed && state.account!!.workspace == null && !state.account!!.eligibility.linkedWorkspace ->
                ManagedAccountScreen(state.account!!, vm::logout)
            // The onboarding ladder for accounts without a workspace: no profile leads to
            // PersonalProfileScreen, then an unseen welcome leads to WelcomeScreen, and finally
            // OnboardingScreen creates the business. Each step depends on the one before it being
            // done.
            state.account!!.profile == null && state.account!!.workspace == null ->
                PersonalProfileScreen(state.account!!, state.geo, vm::updateProfile, vm::logout, state.geoLoading, state.geoError, vm::reloadGeo)
            // welcomeSeen != true also catches a null profile, but that case was already taken by
            // the branch above.
            state.account!!.profile?.welcomeSeen != true && state.account!!.workspace == null -> WelcomeScreen(state.account!!, vm::continueFromWelcome, vm::logout)
            // From here on a workspace exists, so the later branches can rely on account.workspace
            // being non-null.
            state.account!!.workspace == null -> OnboardingScreen(vm::createBusiness, state.loading)
            // A branch-level profile block overrides everything below. Retry refreshes the branch
            // state before asking the view model to retry access, so the next evaluation sees the
            // fresh profileBlocked value.
            entryBranches.context?.profileBlocked == true -> {
                // A missing pending count shows as 0, and missing names and messages show as empty
                // strings.
                ProfilePausedScreen(entryBranches.context?.operationalBranch?.name.orEmpty(), entryBranches.context?.pendingCount ?: 0, entryBranches.context?.profileMessage.orEmpty(), { vm.branches.refresh(); vm.retryAccess() }, vm::logout)
            }
            // Access recovery wins when recovery codes are waiting to be acknowledged, when sync
            // asks to verify identity or review access, or when the license is under review and
            // manual food access is not granted. For example, mode REVIEW_LICENSE with
            // foodManualAccess true skips this screen.
            state.authenticator.recoveryCodes.isNotEmpty() ||
                state.sync.mode in setOf("VERIFY_IDENTITY", "REVIEW_ACCESS") ||
                (state.sync.mode == "REVIEW_LICENSE" && !foodManualAccess) -> {
                // The same screen drives authenticator loading, setup, verification and
                // acknowledgement of recovery codes, so clearing recoveryCodes is what releases
                // it.
                AccessRecoveryScreen(state.sync, state.authenticator, vm::loadAuthenticator, vm::beginAuthenticator, vm::verifyAuthenticator, vm::acknowledgeRecoveryCodes, vm::retryAccess, vm::logout)
            }
            // The first-time bootstrap for the workspace runs before the workspace itself. Retry
            // and completion are left to the view model.
            bootstrap.active && state.account!!.workspace != null -> MobileBootstrapScreen(state.account!!.workspace!!.name, bootstrap, vm::retryBootstrap, vm::completeBootstrap, vm::logout)
            // Without an organization snapshot the workspace cannot be drawn, so the
            // cloud-preparing screen waits. Manual food access bypasses this wait and enters the
            // workspace anyway.
            state.snapshot.organization == null && !foodManualAccess -> CloudPreparingScreen(state.account?.workspace?.name.orEmpty(), state.sync, vm::logout, vm::retryAccess)
            // The workspace is rebuilt whenever the account or its workspace changes.
            else -> key(state.account!!.id, state.account!!.workspace?.id) {
                // The notification values and their consume callbacks are passed through
                // unchanged. MainWorkspace reacts to them and then calls the callbacks.
                MainWorkspace(state, vm, notificationOrder, onNotificationOpened, notificationInbox, onNotificationInboxOpened, notificationEvent, onNotificationEventConsumed, notificationItem, onNotificationItemConsumed)
            }
        }
        // Drawn after the screen content, so snackbars appear above it, anchored to the bottom
        // centre.
        SnackbarHost(snackbar, modifier = Modifier.align(Alignment.BottomCenter).padding(horizontal = 18.dp, vertical = 20.dp))
        // The blocking error dialog is only for signed-in users. Both dismiss and OK call
        // clearNotice, which is expected to clear the error and so hide the dialog.
        if (state.account != null && state.error.orEmpty().isNotBlank()) {
            AlertDialog(
                onDismissRequest = { vm.clearNotice() },
                title = { Text("Error") },
                text = { Text(state.error.orEmpty()) },
                confirmButton = { TextButton({ vm.clearNotice() }) { Text("OK") } }
            )
        }
        // The dimming scrim shows while loading for a signed-in user who has finished profile
        // selection and is past the launch screen. It is left out on OnboardingScreen (no
        // workspace, welcome seen), which gets the loading flag itself. For example, loading with
        // no workspace and welcomeSeen true shows no scrim.
        if (state.loading && state.account != null && state.account?.profileSelectionRequired != true &&
                !opening &&
                !(state.account?.workspace == null && state.account?.profile?.welcomeSeen == true)) {
            // An empty Surface filling the Box with a translucent scrim colour, which dims
            // whatever screen lies below it.
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.scrim.copy(alpha = 0.12f)) {}
        }
    }
}

/**
 * Turns the dashboard off through setDashboard(false) before calling logout, in that order, from
 * one button.
 */
@Composable
fun ActionButton(vm: BusinessStarterViewModel) {   TextButton(onClick = { vm.setDashboard(false); vm.logout() }) { Text("Acción") } }

// A discounted quote waits for confirmation; the sale is only saved while the same account and workspace are active.
private fun quoteSale(vm: BusinessStarterViewModel, quotedCart: MutableState<JSONObject?>, acceptQuote: MutableState<(() -> Unit)?>, cancelQuote: MutableState<(() -> Unit)?>, payload: JSONObject, food: Boolean, save: (String?) -> Unit, fail: (String) -> Unit) {  val organizationOwner = vm.state.value.account?.id; val organizationWorkspace = vm.state.value.account?.workspace?.id; fun guardedSave(hash: String?) { if (vm.state.value.account?.id == organizationOwner && vm.state.value.account?.workspace?.id == organizationWorkspace) save(hash) else fail("El negocio cambió. Vuelve a consultar el carrito.")  }; vm.finance.quote(payload, food) { result -> result.onSuccess { quote -> if (quote.optLong("discountCents") > 0L) { quotedCart.value = quote; acceptQuote.value = { guardedSave(quote.optString("quoteHash")) }; cancelQuote.value = { fail("Venta sin confirmar. El carrito se conserva.") }  } else guardedSave(null)  }; result.onFailure { fail(it.message ?: "No se pudo consultar el precio del carrito.")  } } }

/**
 * Tells the user that the business already exists in the cloud but has no local operating copy on
 * this device. It shows the workspace name, plan and seat usage, and offers only logout.
 */
@Composable
private fun ExistingCloudWorkspaceScreen(account: AccountRecord, onLogout: () -> Unit) {
    val ws = account.workspace

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Card(
            modifier = Modifier
                .widthIn(max = 650.dp)
                .fillMaxWidth()
                .padding(20.dp)
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Icon(Icons.Outlined.CloudDone, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.height(12.dp))
                Text(
                    text = "Tu negocio ya existe en QuameRia",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = ws?.name.orEmpty(),
                    style = MaterialTheme.typography.titleLarge
                )
                Spacer(Modifier.height(8.dp))
                Text("Este dispositivo todavía no tiene una copia operativa local. No crearemos otro negocio ni mezclaremos información.")

                Spacer(Modifier.height(12.dp))
                // The plan and user rows appear only when a workspace exists. The plan shows its
                // code when its name is blank, and users show as used / max, for example "3 / 5".
                ws?.let { workspace ->
                    InfoRow("Plan", workspace.planName.ifBlank { workspace.planCode })
                    InfoRow("Usuarios", "${workspace.usedUsers} / ${workspace.maxUsers}")
                }

                Spacer(Modifier.height(16.dp))
                OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) {
                    Text("Salir")
                }
            }
        }
    }
}

// Espacio de trabajo principal: estado del view model, efectos de notificaciones y
// refresco, navegación principal y diálogos del espacio.
@Composable
private fun MainWorkspace(
    state: BusinessStarterUiState,
    vm: BusinessStarterViewModel,
    notificationOrder: String?,
    onNotificationOpened: () -> Unit,
    notificationInbox: Boolean,
    onNotificationInboxOpened: () -> Unit,
    notificationEvent: String?,
    onNotificationEventConsumed: () -> Unit,
    notificationItem: String?,
    onNotificationItemConsumed: () -> Unit,
) {
    // Kept as a State instead of a delegated value so that WorkspaceContent reads .value only
    // where it is needed, and only that reader recomposes on a pull-refresh change.
    val pullRefreshing = vm.pullRefreshing.collectAsStateWithLifecycle()
    val legalState by vm.legal.state.collectAsStateWithLifecycle()
    val branchState by vm.branches.state.collectAsStateWithLifecycle()
    val branchContext = branchState.context
    // Administrator means role ADMIN or being the workspace owner. Without a workspace it is
    // false. This one flag feeds nav's admin-only block and the admin-only finance refreshes.
    val admin = state.account?.workspace?.let { it.role == "ADMIN" || it.ownerUserId == state.account?.id } ?: false
    // Con el perfil pausado se muestra la pantalla de pausa en lugar del espacio de trabajo.
    if (branchContext?.profileBlocked == true) {
        // The callbacks are remembered against vm so that recompositions pass the same instances.
        // The return below skips every effect in this function, so notifications, polling and
        // refreshes do not run while the profile is paused.
        ProfilePausedScreen(branchContext.operationalBranch?.name.orEmpty(), branchContext.pendingCount, branchContext.profileMessage, remember(vm) { { vm.branches.refresh(); vm.retryAccess() } }, remember(vm) { { vm.logout() } })
        return
    }
    // Composed ahead of the workspace effects, so the device permission prompts can appear as soon
    // as the workspace is reached.
    DevicePermissionOnboarding()
    // The restricted flag lives in a MutableState object that is passed by reference, so nav can
    // raise this dialog from any callback deep in the tree.
    val restrictedState = remember { mutableStateOf(false) }
    var restrictedSection by restrictedState
    if (restrictedSection) {
        AlertDialog(
            onDismissRequest = { restrictedSection = false },
            title = { Text("No disponible para tu usuario") },
            text = { Text("Pide al administrador del Workspace que te habilite el acceso a esta sección.") },
            confirmButton = { TextButton(onClick = { restrictedSection = false }) { Text("Entendido") } },
        )
    }
    // Opened by tapping the top bar title (owners only) and closed by every action of the picker
    // sheet.
    val showBranchPickerState = remember { mutableStateOf(false) }; var showBranchPicker by showBranchPickerState
    // A branch id chosen in the picker that waits for confirmation. While it is non-null, the
    // switch dialog below is shown.
    var switchTarget by remember { mutableStateOf<String?>(null) }
    // Holds the saved state of each destination screen, keyed by destination name in
    // MainWorkspaceContent, so leaving and returning restores scroll positions and saveable flags.
    val savedScreens = rememberSaveableStateHolder()
    // Stored as the enum name because a String can be saved. It is converted back to
    // AppDestination just below.
    val destinationNameState = rememberSaveable { mutableStateOf(AppDestination.TODAY.name) }
    val destinationName by destinationNameState
    val logoutConfirmState = remember { mutableStateOf(false) }; var logoutConfirm by logoutConfirmState
    val venderComposingState = remember { mutableStateOf(false) }
    var venderComposing by venderComposingState
    val blockedFeatureState = remember { mutableStateOf<MobileFeature?>(null) }; var blockedFeature by blockedFeatureState
    val planAttentionState = remember { mutableStateOf(false) }; var planAttention by planAttentionState
    val planPendingState = remember { mutableStateOf(false) }; var planPending by planPendingState
    // valueOf throws for a name that matches no constant, for example a name saved under another
    // enum, and runCatching then falls back to TODAY.
    val destination = runCatching { AppDestination.valueOf(destinationName) }.getOrDefault(AppDestination.TODAY)
    // The back stack of destination names, saveable across configuration changes. Main tabs clear
    // it and routeBack pops its last entry.
    val routeHistory = rememberSaveable { mutableStateOf(emptyList<String>()) }
    // A single header object shared through LocalWorkspaceHeader. The top bar reads its title when
    // a back action is shown.
    val workspaceHeader = remember { WorkspaceHeader() }
    // An inbox request from a notification navigates to NOTIFICATIONS and is then consumed.
    // NOTIFICATIONS is not admin-only, so nav goes there for every user unless they are already on
    // it.
    LaunchedEffect(notificationInbox) {
        if (notificationInbox) {
            nav(admin, destination, restrictedState, routeHistory, destinationNameState, venderComposingState, AppDestination.NOTIFICATIONS)
            onNotificationInboxOpened()
        }
    }
    val venderState by vm.vender.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val accountId = state.account?.id.orEmpty()
    val workspaceId = state.account?.workspace?.id.orEmpty()
    // Empty unless both the account and the workspace are present, so the registration effect
    // below starts only once per complete account, workspace and branch combination.
    val branchId = if (accountId.isBlank() || workspaceId.isBlank()) "" else branchContext?.operationalBranchId.orEmpty()
    // Requests FCM registration for each new non-blank combination of account, workspace and
    // operational branch, so switching branches registers again.
    LaunchedEffect(accountId, workspaceId, branchId) {
        if (accountId.isNotBlank() && workspaceId.isNotBlank() && branchId.isNotBlank()) {
            FcmDeviceRegistration.requestNow(context)
        }
    }
    NotificationInbox.revision.collectAsState()
    // Saveable strings in which empty means "none". A pending order waits for the sales context,
    // and a highlighted item marks a product in the inventory screens.
    val pendingOrderState = rememberSaveable { mutableStateOf("") }; var pendingOrder by pendingOrderState
    val highlightedItemState = rememberSaveable { mutableStateOf("") }; var highlightedItem by highlightedItemState
    // Marks a tapped notification event as opened in the inbox of this account and workspace, then
    // consumes it. If an id is still blank, the event stays unconsumed until both ids arrive.
    LaunchedEffect(notificationEvent, accountId, workspaceId) {
        if (notificationEvent != null && accountId.isNotBlank() && workspaceId.isNotBlank()) {
            NotificationInbox.markOpened(context, accountId, workspaceId, notificationEvent)
            onNotificationEventConsumed()
        }
    }
    // A notification about an item highlights it and opens PRODUCTS. Unlike the other notification
    // effects, it only needs the account id before it runs.
    LaunchedEffect(notificationItem, accountId, workspaceId) {
        if (!notificationItem.isNullOrBlank() && accountId.isNotBlank()) {
            highlightedItem = notificationItem
            nav(admin, destination, restrictedState, routeHistory, destinationNameState, venderComposingState, AppDestination.PRODUCTS)
            onNotificationItemConsumed()
        }
    }
    // Keyed on the sales context's workspace_id, so a pending order set before the context has
    // loaded runs as soon as it arrives. The detail is requested first and the order is cleared
    // afterwards, so it loads only once.
    LaunchedEffect(pendingOrder, venderState.context?.optString("workspace_id")) {
        if (pendingOrder.isNotBlank() && venderState.context != null) {
            vm.vender.load("detail", mapOf("id" to pendingOrder))
            pendingOrder = ""
        }
    }
    val venderContextJson = venderState.context
    // The keys are the alerts JSON text and a list of (id, state) pairs, so the effect runs again
    // only when their content changes and not for every new JSON or list object.
    LaunchedEffect(
        accountId,
        workspaceId,
        venderContextJson?.optJSONArray("alerts")?.toString(),
        state.snapshot.inventoryNotices.map { it.id to it.state },
    ) {
        if (accountId.isNotBlank() && workspaceId.isNotBlank()) {
            venderState.context?.optJSONArray("alerts")?.let { alerts ->
                for (i in 0 until alerts.length()) {
                    val alert = alerts.optJSONObject(i) ?: continue
                    // Orders are recorded in the inbox when they can be received or were received
                    // here, and a device alert is raised only when they can be received and were
                    // not received here. For example, canReceive=true and receivedHere=false does
                    // both, the reverse does the inbox only, and both false skips the alert.
                    if (alert.optBoolean("canReceive") || alert.optBoolean("receivedHere")) {
                        NotificationInbox.order(context, accountId, workspaceId, alert)
                        if (alert.optBoolean("canReceive") && !alert.optBoolean("receivedHere")) BusinessDeviceAlerts.order(context, accountId, workspaceId, alert)
                    }
                }
            }
            // The inventory notices are seeded for this account and workspace first, and then each
            // notice is passed on one at a time.
            BusinessDeviceAlerts.seedInventory(context, accountId, workspaceId, state.snapshot.inventoryNotices)
            state.snapshot.inventoryNotices.forEach { BusinessDeviceAlerts.inventory(context, accountId, workspaceId, it) }
        }
    }
    // Read during composition, so the badge count is only as fresh as the latest recomposition. It
    // is 0 while either id is blank.
    val unreadCount = if (accountId.isNotBlank() && workspaceId.isNotBlank()) NotificationInbox.unreadCount(context, accountId, workspaceId) else 0
    // Opening an order from a notification marks every inbox entry for that document as opened,
    // moves to SALES and stores the order, so the pending-order effect above loads its detail. It
    // waits for the sales context and is consumed only after that.
    LaunchedEffect(notificationOrder, venderState.context?.optString("workspace_id")) {
        if (!notificationOrder.isNullOrBlank() && venderState.context != null) {
            NotificationInbox.list(context, accountId, workspaceId).filter { it.documentId == notificationOrder }.forEach { NotificationInbox.markOpened(context, accountId, workspaceId, it.id) }
            nav(admin, destination, restrictedState, routeHistory, destinationNameState, venderComposingState, AppDestination.SALES)
            pendingOrder = notificationOrder
            onNotificationOpened()
        }
    }
    // Keyed on the list of alert ids. Each received alert gets its logo from vm.vender.photo, and
    // a failed lookup becomes a null logo through runCatching. The device alert needs a workspace,
    // but consumeAlert runs for every alert, so none is processed twice.
    LaunchedEffect(venderState.receivedAlerts.map { it.optString("id") }) {
        venderState.receivedAlerts.forEach { alert ->
            val logo = runCatching { vm.vender.photo(alert.optString("logoRef")) }.getOrNull()
            if (state.account?.workspace != null) BusinessDeviceAlerts.order(context, state.account!!.id, state.account!!.workspace!!.id, alert, logo)
            vm.vender.consumeAlert(alert.optString("id"))
        }
    }
    // The shift object from the sales context. Its previousDay flag drives the blocking dialog
    // below.
    val shiftPrompt = venderContextJson?.optJSONObject("shift")
    // This dialog ignores outside taps and back, so outside SALES and FOOD_KITCHEN the only ways
    // out while the previous day's shift is open are the button to SALES, where admins close it
    // and others sell, or log out.
    if (destination !in setOf(AppDestination.SALES, AppDestination.FOOD_KITCHEN) && shiftPrompt?.optBoolean("previousDay") == true) {
        // The button label depends on the role: "Cerrar caja" for administrators and "Vender" for
        // everyone else, though both buttons go to SALES.
        AlertDialog(
            onDismissRequest = {},
            title = { Text("La caja anterior sigue abierta") },
            text = { Text("Debes cerrarla (solo ADMIN) o Vender con ADMIN para operar un nuevo turno diario.") },
            confirmButton = {
                Button(onClick = { nav(admin, destination, restrictedState, routeHistory, destinationNameState, venderComposingState, AppDestination.SALES); venderComposing = false }) { Text(if (admin) "Cerrar caja" else "Vender") }
            },
            dismissButton = { TextButton(onClick = { vm.logout() }) { Text("Salir") } },
        )
    }
    // Collected here because food drives the navigation tabs and the assigned-count gate, and
    // finance is forwarded down the tree as a State.
    val foodState by vm.food.state.collectAsStateWithLifecycle()
    val financeState by vm.finance.state.collectAsStateWithLifecycle()
    // quotedCart, acceptQuote and cancelQuote work together: a non-null quote shows the promotion
    // dialog, and the two lambdas hold the actions to run when the user charges or goes back to
    // review.
    var quotedCart by remember { mutableStateOf<JSONObject?>(null) }
    var acceptQuote by remember { mutableStateOf<(() -> Unit)?>(null) }
    var cancelQuote by remember { mutableStateOf<(() -> Unit)?>(null) }
    // Confirming copies acceptQuote before clearing all three states and then runs the copy, so
    // the action still runs even though its state was reset. Dismissing and "Revisar" call
    // cancelQuote and then hide the dialog.
    quotedCart?.let { quote ->
        AlertDialog(
            onDismissRequest = { cancelQuote?.invoke(); quotedCart = null },
            title = { Text("Confirmar promociones") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only lines with a positive discount are listed, and under each only the lot
                    // allocations with a positive discount percent, followed by the total to
                    // charge.
                    quote.rows("lines").filter { it.optLong("discountCents") > 0 }.forEach { line ->
                        Text("${line.optString("name")}: ahorro de ${line.amount("discountCents")}")
                        line.rows("allocations").filter { it.optInt("discountPercent") > 0 }.forEach { allocation ->
                            Text("Lote ${allocation.optString("lotCode")} · ${allocation.optString("quantity")} × ${allocation.optInt("discountPercent")}%", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    InfoRow("Total a cobrar", quote.amount("totalCents"))
                }
            },
            confirmButton = { TextButton(onClick = { val accept = acceptQuote; quotedCart = null; acceptQuote = null; cancelQuote = null; accept?.invoke() }) { Text("Cobrar con este total") } },
            dismissButton = { TextButton(onClick = { cancelQuote?.invoke(); quotedCart = null }) { Text("Revisar") } },
        )
    }
    // A food business is detected either from the organization's sector or from an enabled food
    // context, so either source switches the tabs and the food refreshes.
    val foodBusiness =
        state.snapshot.organization?.sector == BusinessSector.FOOD_AND_BEVERAGE ||
            foodState.context?.enabled == true
    val foodContext = foodState.context
    // This value becomes manualFoodAccess, which the top bar uses for the "Free manual" plan label
    // and the food settings target.
    val manualFoodContext = FoodContract.manualFallback(foodContext, state.account?.workspace?.id)
    // A single food-submit lambda is shared by every food screen, the product editor and the
    // assigned-count gate.
    val submitFood = { kind: String, payload: JSONObject, done: (Result<String>) -> Unit ->
        vm.food.submit(kind, payload, done)
    }
    // The identity given to the gate has the form "accountId|workspaceId", for example "a1|w9". A
    // null id appears as the text "null".
    val contractContextKey = "${state.account?.id}|${state.account?.workspace?.id}"
    // True only on TODAY, MORE or SALES while no sale is being composed, submitted or left
    // pending, and passed to AssignedCountGate as safe. For example, SALES with composing true
    // gives false.
    val contractHomeActive = (destination == AppDestination.TODAY || destination == AppDestination.MORE || destination == AppDestination.SALES) && !venderComposing && !venderState.submitting && !venderState.pending
    AssignedCountGate(
        identity = contractContextKey,
        safe = contractHomeActive,
        state = foodState,
        controller = vm.food,
        onSubmit = submitFood,
        onDone = { nav(admin, destination, restrictedState, routeHistory, destinationNameState, venderComposingState, AppDestination.MORE) },
    )
    // The id of the product chosen for manual cost editing. WorkspaceContent opens the editor only
    // when the food catalog holds that id.
    val manualCostItem = remember { mutableStateOf<String?>(null) }
    // Food businesses get four tabs, with "Vender" and no Caja. Other businesses get five tabs,
    // including CASH as "Caja".
    val bottomDestinations = if (foodBusiness) listOf(NavItem(AppDestination.TODAY, "Inicio", Icons.Outlined.SpaceDashboard), NavItem(AppDestination.SALES, "Vender", Icons.Outlined.PointOfSale), NavItem(AppDestination.PRODUCTS, "Inventario", Icons.Outlined.Inventory2), NavItem(AppDestination.MORE, "Más", Icons.Outlined.Apps)) else listOf(NavItem(AppDestination.TODAY, "Inicio", Icons.Outlined.SpaceDashboard), NavItem(AppDestination.SALES, "Ventas", Icons.Outlined.PointOfSale), NavItem(AppDestination.PRODUCTS, "Inventario", Icons.Outlined.Inventory2), NavItem(AppDestination.CASH, "Caja", Icons.Outlined.AccountBalanceWallet), NavItem(AppDestination.MORE, "Más", Icons.Outlined.Apps))
    // Any destination that is not a tab is shown with the MORE tab selected. For food businesses
    // that also covers CASH. For example, FINANCE selects MORE for every business, while CASH
    // selects CASH only for a non-food business.
    val selectedDestination = if ((foodBusiness && destination !in setOf(AppDestination.TODAY, AppDestination.SALES, AppDestination.PRODUCTS)) || destination in setOf(AppDestination.BRANCHES, AppDestination.BRANCH_CREATE, AppDestination.CAPACITY, AppDestination.SALES_HISTORY, AppDestination.QUOTES, AppDestination.FINANCE, AppDestination.ASSETS, AppDestination.FLOW_ANALYSIS, AppDestination.PURCHASES, AppDestination.RETASEOS, AppDestination.EXPENSES, AppDestination.CUSTOMERS, AppDestination.SUPPLIERS, AppDestination.PRODUCTION, AppDestination.TEAM, AppDestination.TEAM_CREATE, AppDestination.LEDGER, AppDestination.INTEGRATIONS, AppDestination.SETTINGS, AppDestination.HELP, AppDestination.NOTIFICATIONS, AppDestination.BILLING, AppDestination.LEGAL, AppDestination.FOOD_CATALOG, AppDestination.FOOD_RECIPES, AppDestination.FOOD_PROFILE, AppDestination.FOOD_KITCHEN)) AppDestination.MORE else destination
    val billingState by vm.billing.state.collectAsStateWithLifecycle()
    // A null subscription is passed as is. allow treats null as "plan pending" and asks billing to
    // refresh.
    val billingSubscription = billingState.subscription; val readOnly = MobileAccess.isReadOnly(billingSubscription)
    // Refreshes billing whenever the account or workspace changes, independently of the
    // destination.
    LaunchedEffect(state.account?.id, state.account?.workspace?.id) { vm.billing.refresh() }
    // rememberUpdatedState lets the long-running polling loop read the latest UI state without
    // being restarted. Only an account or workspace change restarts it.
    val polledState = rememberUpdatedState(state)
    LaunchedEffect(state.account?.id, state.account?.workspace?.id) { businessStarterPolling(vm, polledState) }
    // Food data is refreshed on every destination change in a food business, and otherwise only on
    // inventory-related screens. Finance is refreshed for administrators on their finance-related
    // screens.
    LaunchedEffect(destination, foodBusiness) {
        if (foodBusiness || destination in setOf(AppDestination.PRODUCTS, AppDestination.PURCHASES, AppDestination.RETASEOS, AppDestination.SUPPLIERS)) vm.food.refresh()
        if (admin && destination in setOf(AppDestination.TODAY, AppDestination.CASH, AppDestination.FINANCE, AppDestination.ASSETS, AppDestination.FLOW_ANALYSIS, AppDestination.EXPENSES)) vm.finance.refresh()
    }
    val financeLifecycleOwner = LocalLifecycleOwner.current
    // For administrators on the finance screens, finance is set active each time the lifecycle
    // reaches STARTED. Moving to another destination or losing admin restarts the effect, which
    // then sets it inactive.
    LaunchedEffect(destination, admin, financeLifecycleOwner) {
        if (admin && destination in setOf(AppDestination.FINANCE, AppDestination.ASSETS, AppDestination.FLOW_ANALYSIS, AppDestination.EXPENSES)) financeLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { vm.finance.setActive(true) } else vm.finance.setActive(false)
    }
    val billingLifecycleOwner = LocalLifecycleOwner.current
    // While BILLING is visible, billing is refreshed on every resume, so returning from an
    // external payment flow shows current data.
    LaunchedEffect(destination, state.account?.id, state.account?.workspace?.id, billingLifecycleOwner) {
        if (destination == AppDestination.BILLING) { billingLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { vm.billing.refresh() } }
    }
    // Window adaptive information decides whether the shell uses a navigation rail or a bottom
    // bar.
    val adaptive = currentWindowAdaptiveInfoV2()
    // Recreated when the account or workspace changes, so photos are looked up under the new
    // "account|workspace" identity through vm.vender.photo.
    val catalogPhotoSource = remember(state.account?.id, state.account?.workspace?.id, vm.vender) { CatalogPhotoSource("${state.account?.id}|${state.account?.workspace?.id}", vm.vender::photo) }
    // Provides the shared header, the catalog photo source and the branch report scope (the
    // current context plus the scope switch) to every screen below.
    CompositionLocalProvider(
        LocalWorkspaceHeader provides workspaceHeader,
        LocalCatalogPhotos provides catalogPhotoSource,
        LocalBranchReportScope provides BranchReportScopeAccess(
            branchContext,
            { scope -> vm.branches.switchReport(scope) },
        ),
    ) {
        // Every MutableState is passed as the same instance, so a flag set deep in the tree is
        // seen here. Flow-backed values are wrapped with rememberUpdatedState so that children
        // read .value lazily.
        WorkspaceContent(workspaceHeader, destination, routeHistory, destinationNameState, admin, adaptive, bottomDestinations, selectedDestination, vm, manualCostItem, rememberUpdatedState(foodState), submitFood, billingSubscription, readOnly, planPendingState, planAttentionState, blockedFeatureState, restrictedState, venderComposingState, pullRefreshing, state, branchContext, manualFoodContext, unreadCount, showBranchPickerState, logoutConfirmState, savedScreens, foodBusiness, accountId, workspaceId, highlightedItemState, pendingOrderState, rememberUpdatedState(financeState), rememberUpdatedState(venderState), rememberUpdatedState(billingState), rememberUpdatedState(branchState), rememberUpdatedState(legalState))
    }
    // Shown when allow found no subscription. "Ver plan" navigates to BILLING before closing,
    // which for a non-administrator raises the restricted dialog instead.
    if (planPending) AlertDialog(onDismissRequest = { planPending = false }, icon = { Icon(Icons.Outlined.Info, contentDescription = null) }, title = { Text("Tu Plan está bajo revisión") }, text = { Text("Las mejoras de Plan se mantienen guardadas mientras damos de alta tu anterior pago.") }, confirmButton = { Button(onClick = { nav(admin, destination, restrictedState, routeHistory, destinationNameState, venderComposingState, AppDestination.BILLING); planPending = false }) { Text("Ver plan") } }, dismissButton = { TextButton(onClick = { planPending = false }) { Text("Después") } })
    // One dialog covers both cases, and planAttention takes precedence for the icon, title and
    // text. The agenda variant is used when the blocked feature's title contains "Agenda",
    // ignoring case.
    if (blockedFeature != null || planAttention) {
        val feature = blockedFeature
        AlertDialog(
            onDismissRequest = { blockedFeature = null; planAttention = false },
            icon = { Icon(if (planAttention) Icons.Outlined.Info else Icons.Outlined.Lock, contentDescription = null) },
            title = { Text(if (planAttention) "Tu Plan requiere atención" else "Función no incluida en tu Plan") },
            text = { Text(if (planAttention) MobileAccess.planAttentionDetail(agenda = feature?.let { MobileAccess.copy(it).title.contains("Agenda", ignoreCase = true) } == true) else feature?.let { MobileAccess.copy(it).detail }.orEmpty()) },
            confirmButton = { Button(onClick = { nav(admin, destination, restrictedState, routeHistory, destinationNameState, venderComposingState, AppDestination.BILLING); blockedFeature = null; planAttention = false }) { Text("Ver Plan") } },
            dismissButton = { TextButton(onClick = { blockedFeature = null; planAttention = false }) { Text("Después") } },
        )
    }
    // Drawn only when the flag is set and a branch context exists. Choosing a branch only stores
    // it as the target for confirmation, while choosing a report scope switches at once.
    if (showBranchPicker && branchContext != null) {
        val workspaceName = state.snapshot.organization?.name ?: state.account?.workspace?.name.orEmpty()
        BranchPickerSheet(
            context = branchContext,
            businessName = workspaceName,
            onDismiss = { showBranchPicker = false },
            onSelect = { id -> switchTarget = id; showBranchPicker = false },
            onReportSelect = { id -> vm.branches.switchReport(id); showBranchPicker = false },
            onCreate = { showBranchPicker = false; nav(admin, destination, restrictedState, routeHistory, destinationNameState, venderComposingState, AppDestination.BRANCH_CREATE) },
            onManage = { showBranchPicker = false; nav(admin, destination, restrictedState, routeHistory, destinationNameState, venderComposingState, AppDestination.BRANCHES) },
        )
    }
    // Confirming calls switchBranch and clears the target only in its completion callback, so the
    // dialog stays up until the switch finishes.
    switchTarget?.let { target ->
        AlertDialog(onDismissRequest = { switchTarget = null }, title = { Text("Cambiar sucursal operativa") }, text = { Text("Tus ventas y movimientos se trasladarán a la sucursal seleccionada.") }, confirmButton = { Button(onClick = { vm.branches.switchBranch(target) { switchTarget = null } }) { Text("Cambiar y continuar") } }, dismissButton = { TextButton(onClick = { switchTarget = null }) { Text("Cancelar") } })
    }
    // Logout from the account menu always goes through this confirmation. The flag is cleared
    // before vm.logout runs.
    if (logoutConfirm) {
        ConfirmDialog(
            title = "Cerrar sesión",
            message = "La sesión se cerrará también en el servidor y quedará registrada. Necesitarás autenticarte nuevamente para entrar a este negocio.",
            confirmLabel = "Cerrar sesión",
            onConfirm = {
                logoutConfirm = false
                vm.logout()
            },
            onDismiss = { logoutConfirm = false },
        )
    }
}

/**
 * Checks whether a write may go ahead: a missing subscription asks billing to refresh,
 * a read-only plan asks for attention and a feature outside the plan gets blocked.
 */
private fun allow(
    subscription: BillingSubscription?,
    vm: BusinessStarterViewModel,
    readOnly: Boolean,
    planPending: MutableState<Boolean>,
    planAttention: MutableState<Boolean>,
    blockedFeature: MutableState<MobileFeature?>,
    feature: MobileFeature? = null
): Boolean {
    // The checks run in order and the first failure wins. A missing subscription shows the pending
    // dialog and triggers a billing refresh, even for a read-only plan.
    if (subscription == null) {
        planPending.value = true
        vm.billing.refresh()
        return false
    }
    // A read-only plan blocks every write here, whatever the feature, and raises the attention
    // dialog.
    if (readOnly) {
        planAttention.value = true
        return false
    }
    // Reached only with a subscription that is not read-only. For example, feature PURCHASES on a
    // plan without it sets blockedFeature to PURCHASES and returns false. A null feature always
    // passes.
    if (feature != null && !MobileAccess.allows(subscription, feature)) {
        blockedFeature.value = feature
        return false
    }
    return true
}

/**
 * Runs an inventory action through the plan checks and reports its outcome through complete. A
 * refused action never reaches the view model, so the caller's form keeps its data.
 */
internal fun inventoryAction(
    vm: BusinessStarterViewModel,
    readOnly: Boolean,
    subscription: BillingSubscription?,
    planPending: MutableState<Boolean>,
    planAttention: MutableState<Boolean>,
    blockedFeature: MutableState<MobileFeature?>,
    action: InventoryAction,
    complete: (Result<String>) -> Unit
) {
    // Loading an item, looking up a barcode and retrying skip allow entirely. Purchase and
    // Incoming are additionally checked against the PURCHASES feature.
    val viewing = action is InventoryAction.LoadItem || action is InventoryAction.LookupBarcode
    val feature = if (action is InventoryAction.Purchase || action is InventoryAction.Incoming) {
        MobileFeature.PURCHASES
    } else {
        null
    }
    if (!viewing && action !is InventoryAction.Retry &&
        !allow(subscription, vm, readOnly, planPending, planAttention, blockedFeature, feature)
    ) {
        // The message depends on readOnly only. A missing subscription and a blocked feature share
        // the second text, while the dialog flags set by allow distinguish the two cases.
        complete(Result.failure(IllegalStateException(
            if (readOnly) {
                "Revisa tu plan para volver a registrar operaciones."
            } else {
                "Esta función requiere un plan habilitado. Tu formulario se conserva."
            }
        )))
        return
    }
    // A successful null id is reported as an empty string, so callers always receive a String on
    // success.
    vm.inventoryAction(action) { complete(it.map { id -> id.orEmpty() }) }
}

/**
 * Builds the workspace shell and its callbacks. It optionally overlays the food product editor for
 * the manual cost item, then hands the header slot and the destination body to
 * WorkspaceScreenHost.
 */
@Composable private fun WorkspaceContent(
    header: WorkspaceHeader,
    destination: AppDestination,
    routeHistory: MutableState<List<String>>,
    destinationName: MutableState<String>,
    administrator: Boolean,
    adaptiveInfo: WindowAdaptiveInfo,
    primary: List<NavItem>,
    selectedPrimary: AppDestination,
    vm: BusinessStarterViewModel,
    manualCostItem: MutableState<String?>,
    foodState: State<FoodState>,
    foodSubmit: (String, JSONObject, (Result<String>) -> Unit) -> Unit,
    subscription: BillingSubscription?,
    readOnly: Boolean,
    planPending: MutableState<Boolean>,
    planAttention: MutableState<Boolean>,
    blockedFeature: MutableState<MobileFeature?>,
    restricted: MutableState<Boolean>,
    venderComposing: MutableState<Boolean>,
    pullRefreshing: State<Boolean>,
    uiState: BusinessStarterUiState,
    branchContext: OrganizationContext?,
    manualFoodAccess: Boolean,
    unreadCount: Int,
    showBranchPicker: MutableState<Boolean>,
    logoutConfirm: MutableState<Boolean>,
    savedScreens: SaveableStateHolder,
    isFood: Boolean,
    actorId: String,
    workspaceId: String,
    highlightedItem: MutableState<String>,
    pendingOrder: MutableState<String>,
    financeState: State<FinanceState>,
    venderState: State<VenderState>,
    billingState: State<BillingState>,
    branchState: State<BranchUiState>,
    legalState: State<LegalComplianceState>,
) {
    // A selected manual cost item opens the product editor when the food catalog holds it.
    manualCostItem.value?.let { itemId ->
        foodState.value.context?.let { context ->
            context.products.firstOrNull { it.id == itemId }?.let { product ->
                val onInventoryAction = remember(subscription, vm, readOnly) {
                    { action: InventoryAction, complete: (Result<String>) -> Unit ->
                        inventoryAction(vm, readOnly, subscription, planPending, planAttention, blockedFeature, action, complete)
                    }
                }
                // The saved cost id is ignored. Finance is refreshed so that the finance screens
                // show the new cost.
                val onCostSaved = remember(vm) {
                    { _: String -> vm.finance.refresh() }
                }
                // The editor is closed before navigating to BILLING. The remember keys include
                // destination, so the captured destination stays current for nav's
                // same-destination check.
                val onOpenBilling = remember(administrator, destination, routeHistory, destinationName) {
                    {
                        manualCostItem.value = null
                        nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)
                    }
                }
                val onRefresh = remember(vm) {
                    { vm.refreshWorkspace() }
                }
                // Clearing the item id removes the editor, because the let chain above no longer
                // finds anything to show.
                val onDismiss = remember {
                    { manualCostItem.value = null }
                }
                FoodProductEditor(
                    context,
                    product,
                    false,
                    foodSubmit,
                    onInventoryAction,
                    onCostSaved = onCostSaved,
                    onOpenBilling = onOpenBilling,
                    foodState = foodState.value,
                    onRefresh = onRefresh,
                    onDismiss = onDismiss
                )
            }
        }
    }

    // canGoBack depends on the stored history, and showBack is true on any destination except
    // TODAY. Both go to the host, which decides how to present them.
    val canGoBack = routeHistory.value.isNotEmpty()
    val showBack = destination != AppDestination.TODAY
    val composing = venderComposing.value
    val onBack = remember(routeHistory, destinationName) {
        { routeBack(routeHistory, destinationName) }
    }
    // The MORE control toggles: from MORE it goes to TODAY, and from anywhere else it goes to
    // MORE. Both are main tabs, so nav clears the history either way.
    val toggleMore = remember(administrator, destination, routeHistory, destinationName) {
        {
            nav(
                administrator, destination, restricted, routeHistory, destinationName, venderComposing,
                if (destination == AppDestination.MORE) AppDestination.TODAY else AppDestination.MORE
            )
        }
    }
    // The rail is used only when the suite type computed from the window is NavigationRail.
    val useRail = NavigationSuiteScaffoldDefaults.calculateFromAdaptiveInfo(adaptiveInfo) ==
        NavigationSuiteType.NavigationRail
    val navigateFromShell = remember(administrator, destination, routeHistory, destinationName) {
        { target: AppDestination ->
            nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, target)
        }
    }
    val pullRefreshActive = pullRefreshing.value
    // Pull-to-sync is off on TEAM_CREATE, SALES and FOOD_KITCHEN and whenever a sale is being
    // composed, so a refresh cannot disturb a form in progress.
    val syncEnabled = destination !in setOf(
        AppDestination.TEAM_CREATE,
        AppDestination.SALES,
        AppDestination.FOOD_KITCHEN
    ) && !venderComposing.value
    val syncWorkspace = remember(vm) {
        { vm.refreshWorkspace() }
    }
    // The header slot receives a nullable callback from the host, which becomes the top bar's back
    // action. The body receives the padding to apply.
    WorkspaceScreenHost(
        header,
        canGoBack,
        showBack,
        composing,
        onBack,
        toggleMore,
        useRail,
        primary,
        selectedPrimary,
        navigateFromShell,
        pullRefreshActive,
        syncEnabled,
        syncWorkspace,
        { openMenu ->
            workspaceHeaderContent(
                uiState, branchContext, manualFoodAccess, header, administrator, destination,
                routeHistory, destinationName, unreadCount, showBranchPicker, restricted,
                venderComposing, logoutConfirm, openMenu
            )
        }
    ) { bodyPadding ->
        MainWorkspaceContent(
            destination, savedScreens, isFood, subscription, readOnly,
            administrator, routeHistory, destinationName, uiState, branchContext, vm, foodSubmit,
            actorId, workspaceId, highlightedItem, pendingOrder, restricted,
            venderComposing, financeState, foodState, venderState, planPending,
            planAttention, blockedFeature, manualCostItem, billingState, branchState, legalState,
            logoutConfirm, bodyPadding
        )
    }
}

@Composable private fun MainWorkspaceContent(destination: AppDestination, savedScreens: SaveableStateHolder, isFood: Boolean, subscription: BillingSubscription?, readOnly: Boolean, administrator: Boolean, routeHistory: MutableState<List<String>>, destinationName: MutableState<String>, state: BusinessStarterUiState, branchContext: OrganizationContext?, vm: BusinessStarterViewModel, foodSubmit: (String, JSONObject, (Result<String>) -> Unit) -> Unit, actorId: String, workspaceId: String, highlightedItem: MutableState<String>, pendingOrder: MutableState<String>, restricted: MutableState<Boolean>, venderComposing: MutableState<Boolean>, financeState: State<FinanceState>, foodState: State<FoodState>, venderState: State<VenderState>, planPending: MutableState<Boolean>, planAttention: MutableState<Boolean>, blockedFeature: MutableState<MobileFeature?>, manualCostItem: MutableState<String?>, billingState: State<BillingState>, branchState: State<BranchUiState>, legalState: State<LegalComplianceState>, logoutConfirm: MutableState<Boolean>, inner: PaddingValues) {
    // Each destination renders in its own saved-state slot, keyed by its name.
    val contentModifier = Modifier.fillMaxSize().padding(inner)
    Box(modifier = contentModifier, contentAlignment = Alignment.TopStart) {
        // key(destination) starts a fresh composition for every destination, so plain remember
        // values never carry over. SaveableStateProvider then restores saveable values, such as
        // the PRODUCTS catalog flag, when a destination is revisited.
        key(destination) {
            savedScreens.SaveableStateProvider(destination.name) {
                // Each lambda wraps a guard or a navigation call: nav captures the current
                // destination, saveGuarded and createTeamMember run the plan checks, and
                // createTeamMember reports the error message or null.
                MainWorkspaceDestinationContent(
                    visibleDestination = destination,
                    isFood = isFood,
                    subscription = subscription,
                    readOnly = readOnly,
                    administrator = administrator,
                    nav = { d -> nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, d) },
                    routeBack = { routeBack(routeHistory, destinationName) },
                    state = state,
                    branchContext = branchContext,
                    vm = vm,
                    foodSubmit = foodSubmit,
                    actorId = actorId,
                    workspaceId = workspaceId,
                    highlightedItem = highlightedItem,
                    pendingOrder = pendingOrder,
                    saveGuarded = { action, done -> inventoryAction(vm, readOnly, subscription, planPending, planAttention, blockedFeature, action, done) },
                    venderComposing = venderComposing,
                    financeState = financeState.value,
                    foodState = foodState.value,
                    venderState = venderState.value,
                    createTeamMember = { input, done -> addMemberIfAllowed(vm, subscription, readOnly, planPending, planAttention, blockedFeature, input) { done(it.exceptionOrNull()?.message) } },
                    saveFiscalProfile = { formalizeIfAllowed(vm, subscription, readOnly, planPending, planAttention, blockedFeature, it) },
                    openManualCost = { updateManualCostAndRefresh(vm, manualCostItem, it) },
                    inventoryRowActions = { item, dismiss -> showPurchaseEditor(state, foodSubmit, vm, administrator, destination, routeHistory, destinationName, foodState, restricted, venderComposing, item, dismiss) },
                    billingState = billingState.value,
                    branchState = branchState.value,
                    legalState = legalState.value,
                    logoutConfirm = logoutConfirm,
                )
            }
        }
    }
}

// Draws the screen for the visible destination of the main workspace.
@Composable
private fun MainWorkspaceDestinationContent(
    visibleDestination: AppDestination,
    isFood: Boolean,
    subscription: BillingSubscription?,
    readOnly: Boolean,
    administrator: Boolean,
    state: BusinessStarterUiState,
    branchContext: OrganizationContext?,
    vm: BusinessStarterViewModel,
    foodSubmit: (String, JSONObject, (Result<String>) -> Unit) -> Unit,
    actorId: String,
    workspaceId: String,
    highlightedItem: MutableState<String>,
    pendingOrder: MutableState<String>,
    venderComposing: MutableState<Boolean>,
    logoutConfirm: MutableState<Boolean>,
    financeState: FinanceState,
    foodState: FoodState,
    venderState: VenderState,
    billingState: BillingState,
    branchState: BranchUiState,
    legalState: LegalComplianceState,
    nav: (AppDestination) -> Unit,
    routeBack: () -> Unit,
    saveGuarded: (InventoryAction, (Result<String>) -> Unit) -> Unit,
    createTeamMember: (TeamMemberInput, (String?) -> Unit) -> Unit,
    saveFiscalProfile: (FiscalProfile) -> Unit,
    openManualCost: (String) -> Unit,
    inventoryRowActions: @Composable (ItemRecord, () -> Unit) -> Unit
) {
    // Only PURCHASES for non-food businesses and LEDGER carry a plan feature. Every other
    // destination renders without a check here.
    val feature = when (visibleDestination) {
        AppDestination.PURCHASES -> if (isFood) null else MobileFeature.PURCHASES
        AppDestination.LEDGER -> MobileFeature.ACCOUNTING
        else -> null
    }
    // Plan-gated destinations show an upgrade card while the plan does not include them.
    if (feature != null && subscription != null && !readOnly && !MobileAccess.allows(subscription, feature)) {
        // The card appears only with a known subscription that is not read-only. When the
        // subscription is null or read-only, the screen renders and any write is stopped by allow.
        // For example, a non-food PURCHASES on a plan without purchases shows the card with
        // Billing and Today.
        UpgradeFeatureCard(feature, { nav(AppDestination.BILLING) }, { nav(AppDestination.TODAY) })
    } else {
        when (visibleDestination) {
            AppDestination.PURCHASES -> {
                // Food businesses buy from the food catalog, and other businesses buy from the
                // products of the snapshot.
                val products = if (isFood) {
                    foodState.context?.products ?: emptyList()
                } else {
                    purchaseProducts(state.snapshot)
                }
                MobilePurchasesScreen(
                    products,
                    foodState,
                    foodSubmit,
                    vm.food::previewPurchase,
                    vm.food::refresh,
                    { vm.food.retry() },
                    vm.food::previewCost,
                    { nav(AppDestination.SUPPLIERS) },
                    financeState,
                    vm.finance,
                    vm.food
                )
            }
            AppDestination.LEDGER -> LedgerScreen(state.snapshot)
            AppDestination.TODAY -> {
                // Collaborators get a simpler home with their name and operational branch.
                // Administrators get the finance-backed home.
                if (!administrator) {
                    val accountName = state.account?.name ?: ""
                    val branchName = branchContext?.operationalBranch?.name ?: ""
                    CollaboratorHome(accountName, branchName, state.snapshot, nav)
                } else {
                    // Asks for food setup only when the food context has loaded and is not
                    // configured. A null context gives false.
                    val needsFoodSetup = isFood && foodState.context?.let { !it.configured } == true
                    MobileHome(financeState, vm.finance, nav, needsFoodSetup) { nav(AppDestination.FOOD_PROFILE) }
                }
            }
            AppDestination.QUOTES -> QuotesScreen(venderState, vm.vender) { nav(AppDestination.SALES) }
            AppDestination.SALES_HISTORY -> SalesHistoryScreen(
                venderState,
                vm.vender,
                { nav(AppDestination.SALES) },
                { venderComposing.value = it }
            )
            AppDestination.SALES -> VenderScreen(
                venderState,
                vm.vender,
                { nav(if (isFood) AppDestination.FOOD_CATALOG else AppDestination.PRODUCTS) },
                { nav(AppDestination.CUSTOMERS) },
                vm::refreshSales,
                onHistory = { nav(AppDestination.SALES_HISTORY) },
                onComposingChange = { venderComposing.value = it }
            )
            // Keyed on the organization id, so a new organization resets the browse and catalog
            // toggle. The toggle itself is saveable, so it survives leaving and returning through
            // savedScreens.
            AppDestination.PRODUCTS -> key(state.snapshot.organization?.id) {
                var catalog by rememberSaveable { mutableStateOf(false) }
                // Browsing comes first. Opening the catalog shows the food inventory for food
                // businesses and the generic inventory otherwise, and both lead back to browsing.
                if (!catalog) {
                    InventoryBrowseScreen(
                        foodState,
                        state.snapshot,
                        vm.food,
                        foodSubmit,
                        saveGuarded,
                        { catalog = true },
                        { nav(AppDestination.PURCHASES) },
                        highlightedItem.value
                    )
                } else if (isFood) {
                    FoodInventoryScreen(
                        foodState,
                        state.snapshot,
                        foodSubmit,
                        saveGuarded,
                        vm.food::refresh,
                        { vm.food.retry() },
                        onAdjustStock = vm.food::submit,
                        onRecipes = { nav(AppDestination.FOOD_RECIPES) },
                        onProduction = { nav(AppDestination.PRODUCTION) },
                        onDelete = vm.food::submit,
                        catalogMode = true,
                        onBack = { catalog = false }
                    )
                } else {
                    InventoryScreen(
                        state.snapshot,
                        saveGuarded,
                        true,
                        { catalog = false },
                        highlightedItem.value,
                        inventoryRowActions
                    )
                }
            }
            AppDestination.CASH -> CashFlowScreen(
                financeState,
                vm.finance,
                { nav(AppDestination.EXPENSES) },
                { nav(AppDestination.FINANCE) },
                { nav(if (isFood) AppDestination.FOOD_CATALOG else AppDestination.PRODUCTS) }
            )
            AppDestination.FINANCE -> FinanceScreen(
                financeState,
                vm.finance,
                openManualCost,
                { nav(AppDestination.ASSETS) },
                { nav(AppDestination.FLOW_ANALYSIS) }
            )
            AppDestination.ASSETS -> FinanceScreen(
                financeState,
                vm.finance,
                openManualCost,
                { nav(AppDestination.FINANCE) },
                { nav(AppDestination.FLOW_ANALYSIS) },
                "ASSETS"
            )
            AppDestination.FLOW_ANALYSIS -> FlowAnalysisScreen(financeState, vm.finance) { nav(AppDestination.FINANCE) }
            AppDestination.MORE -> MoreScreen(state.snapshot, nav, billingState, isFood, administrator)
            AppDestination.EXPENSES -> ExpenseLedgerScreen(financeState, vm.finance)
            AppDestination.CUSTOMERS -> Customers47Screen(administrator, vm::customersRequest, state.snapshot, vm::customerPayment)
            AppDestination.RETASEOS -> MobileRetaseosScreen(
                foodState,
                vm.food,
                foodSubmit,
                vm.food::previewCost,
                { nav(AppDestination.PURCHASES) },
                { nav(AppDestination.SUPPLIERS) }
            )
            AppDestination.SUPPLIERS -> MobileSuppliersScreen(foodState, foodSubmit, vm.food::refresh) { vm.food.retry() }
            // Food businesses use the food production screen. Others use the generic workspace,
            // whose saves go through saveGuarded.
            AppDestination.PRODUCTION -> {
                if (isFood) {
                    FoodProductionScreen(
                        foodState,
                        foodSubmit,
                        vm.food::refresh,
                        { vm.food.retry() },
                        { nav(AppDestination.FOOD_RECIPES) }
                    )
                } else {
                    ProductionWorkspace(state.snapshot, saveGuarded)
                }
            }
            AppDestination.FOOD_CATALOG -> FoodInventoryScreen(
                foodState,
                state.snapshot,
                foodSubmit,
                saveGuarded,
                vm.food::refresh,
                { vm.food.retry() },
                onAdjustStock = vm.food::submit,
                onRecipes = { nav(AppDestination.FOOD_RECIPES) },
                onProduction = { nav(AppDestination.PRODUCTION) },
                onDelete = vm.food::submit,
                catalogMode = true,
                onBack = { nav(AppDestination.PRODUCTS) }
            )
            AppDestination.FOOD_RECIPES -> FoodRecipesScreen(
                foodState,
                foodSubmit,
                vm.food::refresh,
                { vm.food.retry() },
                { nav(AppDestination.FOOD_CATALOG) },
                { nav(AppDestination.PRODUCTION) }
            )
            AppDestination.FOOD_PROFILE -> FoodProfileScreen(foodState, foodSubmit, vm.food::refresh) { vm.food.retry() }
            AppDestination.FOOD_KITCHEN -> VenderScreen(
                venderState,
                vm.vender,
                { nav(AppDestination.SALES) },
                { nav(AppDestination.SALES_HISTORY) },
                vm::refreshSales,
                true,
                onComposingChange = { venderComposing.value = it }
            )
            AppDestination.TEAM -> TeamScreen(
                state.account,
                state.cloudMembers,
                branchContext,
                { nav(AppDestination.TEAM_CREATE) },
                { nav(AppDestination.BRANCHES) },
                vm::deactivateWorkspaceMember
            )
            // Both the back action and completion pop the route history, so TEAM_CREATE returns to
            // wherever it was opened from.
            AppDestination.TEAM_CREATE -> TeamCreateScreen(
                state.account,
                state.cloudMembers,
                branchContext,
                routeBack,
                createTeamMember,
                { routeBack() }
            )
            // Archiving a branch is delegated to vm.branches.archiveBranch with the completion
            // callback.
            AppDestination.BRANCHES -> BranchManagementScreen(
                branchState,
                routeBack,
                { nav(AppDestination.BRANCH_CREATE) },
                { nav(AppDestination.CAPACITY) },
                { id, done -> vm.branches.archiveBranch(id, done) }
            )
            // Missing workspace data is passed as empty strings.
            AppDestination.BRANCH_CREATE -> {
                val workspaceName = state.account?.workspace?.name ?: ""
                val formalStatus = state.account?.workspace?.formalStatus ?: ""
                BranchCreateScreen(
                    branchState,
                    workspaceName,
                    formalStatus,
                    routeBack,
                    { nav(AppDestination.BILLING) },
                    { name, address, done -> vm.branches.createBranch(name, address, done) }
                )
            }
            AppDestination.CAPACITY -> CapacityScreen(branchState, routeBack) { nav(AppDestination.BILLING) }
            AppDestination.INTEGRATIONS -> IntegrationsScreen(billingState)
            AppDestination.HELP -> HelpScreen()
            // An "Inventario" notification highlights the document and opens PRODUCTS. Any other
            // category opens SALES and, when it carries a document id, stores it so the
            // pending-order effect loads that sale.
            AppDestination.NOTIFICATIONS -> NotificationInboxScreen(actorId, workspaceId, nav) { item ->
                if (item.category == "Inventario") {
                    highlightedItem.value = item.documentId
                    nav(AppDestination.PRODUCTS)
                } else {
                    nav(AppDestination.SALES)
                    if (item.documentId.isNotBlank()) {
                        pendingOrder.value = item.documentId
                    }
                }
            }
            AppDestination.BILLING -> BillingScreen(state.account, billingState, vm.billing::refresh)
            AppDestination.LEGAL -> LegalAccountScreen(
                legalState,
                vm.legal::refresh,
                vm.legal::requestDeletion,
                routeBack
            )
            // Settings is assembled from slots: authenticator setup, business branding taken from
            // the sales context, and the profile fields. Its navigation goes through nav, and
            // logout only raises the confirmation flag.
            AppDestination.SETTINGS -> SettingsScreen(
                state.snapshot,
                state.account,
                saveFiscalProfile,
                { nav(AppDestination.LEGAL) },
                { nav(AppDestination.BILLING) },
                {
                    AuthenticatorSettingsPanel(
                        state.authenticator,
                        vm::startMobileAuthenticatorSetup,
                        vm::verifyMobileAuthenticator,
                        { vm.enableMobileAuthenticator(it) },
                        vm::disableMobileAuthenticator
                    )
                },
                { BusinessBrandingPanel(vm.vender::saveBranding, venderState.context?.optJSONObject("branding")) },
                {
                    Text(state.account?.email ?: "")
                    // The second argument of the profile callback is ignored, and only the profile
                    // goes to updateProfile.
                    ProfileFields(
                        state.geo,
                        { profile, _ -> vm.updateProfile(profile) },
                        state.geoLoading,
                        state.geoError,
                        vm::reloadGeo,
                        loading = state.loading,
                        error = state.error,
                        profile = state.account?.profile
                    )
                },
                nav,
                vm::setThemeMode,
                vm::setLanguage,
                { logoutConfirm.value = true }
            )
        }
    }
}

/**
 * Each navigateTo helper fixes one target for nav and keeps nav's rules: BILLING is admin-only, so
 * for a non-administrator this raises the restricted dialog instead of moving.
 */
private fun navigateToBilling(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<Boolean>,
    routeHistory: MutableState<List<String>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<Boolean>,
) {
    nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)
}
/**
 * MORE is a main tab, so arriving there through nav clears the route history.
 */
private fun navigateToMore(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<Boolean>,
    routeHistory: MutableState<List<String>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<Boolean>,
) {
    nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.MORE)
}
private fun navigateToBilling2(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<Boolean>,
    routeHistory: MutableState<List<String>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<Boolean>,
) {
    nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)
}
private fun navigateToBilling3(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<Boolean>,
    routeHistory: MutableState<List<String>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<Boolean>,
) {
    nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)
}
private fun navigateToBilling4(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<Boolean>,
    routeHistory: MutableState<List<String>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<Boolean>,
) {
    nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)
}
private fun navigateToSalesHistory(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<Boolean>,
    routeHistory: MutableState<List<String>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<Boolean>,
) {
    nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.SALES_HISTORY)
}
/**
 * Food businesses go to FOOD_CATALOG and others go to PRODUCTS. PRODUCTS is a main tab and clears
 * history, while FOOD_CATALOG is pushed onto it.
 */
private fun navigateToFoodCatalogOrProducts(
    isFood: Boolean,
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<Boolean>,
    routeHistory: MutableState<List<String>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<Boolean>,
) {
    nav(
        administrator, destination, restricted, routeHistory, destinationName, venderComposing,
        if (isFood) AppDestination.FOOD_CATALOG else AppDestination.PRODUCTS,
    )
}
private fun navigateToBilling5(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<Boolean>,
    routeHistory: MutableState<List<String>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<Boolean>,
) {
    nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)
}
/**
 * Read and write helpers for a boolean catalog flag held in a MutableState.
 */
private fun readCatalog(catalog: MutableState<Boolean>): Boolean = catalog.value
private fun writeCatalog(catalog: MutableState<Boolean>, value: Boolean) { catalog.value = value }
private fun navigateToBilling6(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<Boolean>,
    routeHistory: MutableState<List<String>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<Boolean>,
) {
    nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)
}
private fun navigateToFoodRecipes(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<Boolean>,
    routeHistory: MutableState<List<String>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<Boolean>,
) {
    nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.FOOD_RECIPES)
}
private fun navigateToBilling7(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<Boolean>,
    routeHistory: MutableState<List<String>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<Boolean>,
) {
    nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)
}
/** Purchase editor for [item]; its billing link goes through the workspace navigation. */
@Composable
private fun showPurchaseEditor(
    state: BusinessStarterUiState,
    foodSubmit: (String, JSONObject, (Result<String>) -> Unit) -> Unit,
    vm: BusinessStarterViewModel,
    administrator: Boolean,
    destination: AppDestination,
    routeHistory: MutableState<List<String>>,
    destinationName: MutableState<String>,
    foodState: State<FoodState>,
    restricted: MutableState<Boolean>,
    venderComposing: MutableState<Boolean>,
    item: ItemRecord,
    dismiss: () -> Unit,
) {
    // The editor lists the snapshot's purchasable products with the row's item preselected. Its
    // billing link uses nav with the destination captured when this composed.
    MobilePurchaseEditor(
        purchaseProducts(state.snapshot),
        item.id,
        foodState.value,
        foodSubmit,
        vm.food::previewPurchase,
        vm.food::refresh,
        { nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING) },
        dismiss,
    )
}
private fun navigateToBilling8(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<Boolean>,
    routeHistory: MutableState<List<String>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<Boolean>,
) {
    nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)
}
private fun navigateToFlowAnalysis(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<Boolean>,
    routeHistory: MutableState<List<String>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<Boolean>,
) {
    nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.FLOW_ANALYSIS)
}
/**
 * The settings entry opens the food profile for food businesses and the general settings
 * otherwise. Neither target is admin-only.
 */
private fun navigateToFoodProfileOrSettings(
    isFood: Boolean,
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<Boolean>,
    routeHistory: MutableState<List<String>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<Boolean>,
) {
    nav(
        administrator, destination, restricted, routeHistory, destinationName, venderComposing,
        if (isFood) AppDestination.FOOD_PROFILE else AppDestination.SETTINGS,
    )
}
/**
 * Stores the item first and then refreshes food data, because WorkspaceContent opens the editor
 * only once the food catalog contains that id.
 */
private fun updateManualCostAndRefresh(
    vm: BusinessStarterViewModel,
    manualCostItem: MutableState<String?>,
    it: String,
) {
    manualCostItem.value = it
    vm.food.refresh()
}
private fun navigateToBilling9(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<Boolean>,
    routeHistory: MutableState<List<String>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<Boolean>,
) {
    nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)
}
/**
 * HELP is open to every role, so this always navigates unless HELP is already showing.
 */
private fun navigateToHelp(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<Boolean>,
    routeHistory: MutableState<List<String>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<Boolean>,
) {
    nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.HELP)
}
private fun updateManualCostAndRefresh2(
    vm: BusinessStarterViewModel,
    manualCostItem: MutableState<String?>,
    it: String,
) {
    manualCostItem.value = it
    vm.food.refresh()
}
private fun navigateToBilling10(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<Boolean>,
    routeHistory: MutableState<List<String>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<Boolean>,
) {
    nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)
}
private fun navigateToHelp2(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<Boolean>,
    routeHistory: MutableState<List<String>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<Boolean>,
) {
    nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.HELP)
}
private fun navigateToBilling11(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<Boolean>,
    routeHistory: MutableState<List<String>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<Boolean>,
) {
    nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)
}
private fun navigateToBilling12(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<Boolean>,
    routeHistory: MutableState<List<String>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<Boolean>,
) {
    nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)
}
private fun navigateToBilling13(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<Boolean>,
    routeHistory: MutableState<List<String>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<Boolean>,
) {
    nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)
}
private fun navigateToMore2(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<Boolean>,
    routeHistory: MutableState<List<String>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<Boolean>,
) {
    nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.MORE)
}
private fun navigateToBilling14(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<Boolean>,
    routeHistory: MutableState<List<String>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<Boolean>,
) {
    nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)
}
private fun navigateToFoodRecipes2(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<Boolean>,
    routeHistory: MutableState<List<String>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<Boolean>,
) {
    nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.FOOD_RECIPES)
}
private fun navigateToBilling15(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<Boolean>,
    routeHistory: MutableState<List<String>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<Boolean>,
) {
    nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)
}
private fun navigateToProducts(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<Boolean>,
    routeHistory: MutableState<List<String>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<Boolean>,
) {
    nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.PRODUCTS)
}
private fun navigateToBilling16(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<Boolean>,
    routeHistory: MutableState<List<String>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<Boolean>,
) {
    nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)
}
private fun navigateToMore3(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<Boolean>,
    routeHistory: MutableState<List<String>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<Boolean>,
) {
    nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.MORE)
}

/**
 * FOOD_CATALOG is not a main tab, so nav pushes the current destination onto the history.
 */
private fun navFoodCatalog(administrator: Boolean, destination: AppDestination, restricted: MutableState<Boolean>, routeHistory: MutableState<List<String>>, destinationName: MutableState<String>, venderComposing: MutableState<Boolean>): Unit = nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.FOOD_CATALOG)


private fun navBilling(administrator: Boolean, destination: AppDestination, restricted: MutableState<Boolean>, routeHistory: MutableState<List<String>>, destinationName: MutableState<String>, venderComposing: MutableState<Boolean>): Unit = nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)


/**
 * TEAM_CREATE is admin-only, so for non-administrators nav shows the restricted dialog.
 */
private fun navTeamCreate(administrator: Boolean, destination: AppDestination, restricted: MutableState<Boolean>, routeHistory: MutableState<List<String>>, destinationName: MutableState<String>, venderComposing: MutableState<Boolean>): Unit = nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.TEAM_CREATE)


/**
 * CAPACITY is admin-only, like TEAM_CREATE and BRANCH_CREATE.
 */
private fun navCapacity(administrator: Boolean, destination: AppDestination, restricted: MutableState<Boolean>, routeHistory: MutableState<List<String>>, destinationName: MutableState<String>, venderComposing: MutableState<Boolean>): Unit = nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.CAPACITY)


/**
 * Checks the plan without a specific feature. When refused, done gets a failure asking to confirm
 * the plan, and the dialog flags set by allow explain why.
 */
private fun addMemberIfAllowed(vm: BusinessStarterViewModel, subscription: BillingSubscription?, readOnly: Boolean, planPending: MutableState<Boolean>, planAttention: MutableState<Boolean>, blockedFeature: MutableState<MobileFeature?>, input: TeamMemberInput, done: (Result<Unit>) -> Unit) {
    if (allow(subscription, vm, readOnly, planPending, planAttention, blockedFeature)) vm.addWorkspaceMember(input, done)
    else done(Result.failure(IllegalStateException("Primero confirma que tu plan permita registrar usuarios.")))
}


private fun navBranchCreate(administrator: Boolean, destination: AppDestination, restricted: MutableState<Boolean>, routeHistory: MutableState<List<String>>, destinationName: MutableState<String>, venderComposing: MutableState<Boolean>): Unit = nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BRANCH_CREATE)


private fun navFlowAnalysis(administrator: Boolean, destination: AppDestination, restricted: MutableState<Boolean>, routeHistory: MutableState<List<String>>, destinationName: MutableState<String>, venderComposing: MutableState<Boolean>): Unit = nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.FLOW_ANALYSIS)


/**
 * When refused there is no callback: the dialogs raised by allow are the only signal, and the
 * profile is not sent.
 */
private fun formalizeIfAllowed(vm: BusinessStarterViewModel, subscription: BillingSubscription?, readOnly: Boolean, planPending: MutableState<Boolean>, planAttention: MutableState<Boolean>, blockedFeature: MutableState<MobileFeature?>, p: FiscalProfile) {
    if (allow(subscription, vm, readOnly, planPending, planAttention, blockedFeature)) vm.formalize(p)
}


private fun navFoodProfile(administrator: Boolean, destination: AppDestination, restricted: MutableState<Boolean>, routeHistory: MutableState<List<String>>, destinationName: MutableState<String>, venderComposing: MutableState<Boolean>): Unit = nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.FOOD_PROFILE)


/**
 * Button for the pending-plan dialog. Its click goes through onPlanPendingClick.
 */
@Composable private fun planPendingButton(administrator: Boolean, destination: AppDestination, routeHistory: MutableState<List<String>>, destinationName: MutableState<String>, vm: BusinessStarterViewModel, planPending: MutableState<Boolean>, restricted: MutableState<Boolean>, venderComposing: MutableState<Boolean>) { Button(onClick = { onPlanPendingClick(vm, planPending, administrator, destination, restricted, routeHistory, destinationName, venderComposing) }) { Text("Revisar suscripción") } }

/**
 * Closes the dialog, navigates to BILLING and then refreshes billing. The refresh runs even when
 * nav refuses BILLING for a non-administrator.
 */
private fun onPlanPendingClick(vm: BusinessStarterViewModel, planPending: MutableState<Boolean>, administrator: Boolean, destination: AppDestination, restricted: MutableState<Boolean>, routeHistory: MutableState<List<String>>, destinationName: MutableState<String>, venderComposing: MutableState<Boolean>) {
    planPending.value = false
    nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)
    vm.billing.refresh()
}

@Composable private fun planPendingDismissButton(planPending: MutableState<Boolean>) { TextButton(onClick = { planPending.value = false }) { Text("Cerrar") } }

/**
 * The icon and the title text switch together on planAttention: a lock with a clock for attention,
 * and a sparkle for a feature upsell.
 */
@Composable private fun planAttentionIcon(planAttention: MutableState<Boolean>) { Icon(if (planAttention.value) Icons.Outlined.LockClock else Icons.Outlined.AutoAwesome, null) }

@Composable private fun planAttentionText(planAttention: MutableState<Boolean>) { Text(if (planAttention.value) "Tu plan necesita atención" else "Hazlo con Impulsa") }

@Composable private fun featureDescriptionText(feature: MobileFeature?, planAttention: MutableState<Boolean>) {
    // With planAttention the message only reassures. Otherwise the feature description is followed
    // by the plan hint, and a null feature leaves only the hint.
    val s = if (planAttention.value) "Tu información se conserva. Consulta el estado y las funciones disponibles de tu plan." else (feature?.description ?: "") + " Consulta las funciones disponibles en tu plan."
    Text(s)
}

@Composable private fun blockedFeatureButton(administrator: Boolean, destination: AppDestination, routeHistory: MutableState<List<String>>, destinationName: MutableState<String>, blockedFeature: MutableState<MobileFeature?>, planAttention: MutableState<Boolean>, restricted: MutableState<Boolean>, venderComposing: MutableState<Boolean>) {
    Button(onClick = { onBlockedFeatureClick(blockedFeature, planAttention, administrator, destination, restricted, routeHistory, destinationName, venderComposing) }) { Text("Ver plan") }
}

/**
 * Both flags are cleared before navigating, so the dialog closes even when nav refuses BILLING.
 */
private fun onBlockedFeatureClick(blockedFeature: MutableState<MobileFeature?>, planAttention: MutableState<Boolean>, administrator: Boolean, destination: AppDestination, restricted: MutableState<Boolean>, routeHistory: MutableState<List<String>>, destinationName: MutableState<String>, venderComposing: MutableState<Boolean>) {
    blockedFeature.value = null; planAttention.value = false
    nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)
}

@Composable private fun blockedFeatureDismissButton(blockedFeature: MutableState<MobileFeature?>, planAttention: MutableState<Boolean>) { TextButton(onClick = { blockedFeature.value = null; planAttention.value = false }) { Text("Cerrar") } }

/**
 * Closes the picker and then switches at once only when there is neither a SALE nor an ORDER
 * draft.
 */
private fun switchBranchTo(vm: BusinessStarterViewModel, showBranchPicker: MutableState<Boolean>, switchTarget: MutableState<String>, target: String) {
    showBranchPicker.value = false
    // With an open sale or order draft, keep the target pending instead of switching right away.
    if (vm.vender.draft("SALE") == null && vm.vender.draft("ORDER") == null) vm.branches.switchBranch(target)
    else switchTarget.value = target
}

// Cierran el selector de sucursal y navegan con navigate (historial de rutas).
private fun navigateToBranches(showBranchPicker: MutableState<Boolean>, administrator: Boolean, destino: AppDestination, restringido: MutableState<Boolean>, historialRutas: MutableState<List<String>>, nombreDestino: MutableState<String>, venderComponiendo: MutableState<Boolean>) {
    // Both picker helpers close the sheet before navigating. BRANCH_CREATE is admin-only, and
    // BRANCHES is open to every role.
    setShowBranchPicker(showBranchPicker, false)
    nav(administrator, destino, restringido, historialRutas, nombreDestino, venderComponiendo, AppDestination.BRANCHES)
}
private fun navigateToBranchCreate(showBranchPicker: MutableState<Boolean>, administrator: Boolean, destino: AppDestination, restringido: MutableState<Boolean>, historialRutas: MutableState<List<String>>, nombreDestino: MutableState<String>, venderComponiendo: MutableState<Boolean>) {
    setShowBranchPicker(showBranchPicker, false)
    nav(administrator, destino, restringido, historialRutas, nombreDestino, venderComponiendo, AppDestination.BRANCH_CREATE)
}

// Cierra el selector de sucursal y cambia el alcance del reporte.
private fun switchReport(vm: BusinessStarterViewModel, showBranchPicker: MutableState<Boolean>, scope: String) {
    setShowBranchPicker(showBranchPicker, false)
    vm.branches.switchReport(scope)
}

// Cambia de sucursal sin tocar los borradores locales.
private fun switchBranchFromPicker(vm: BusinessStarterViewModel, target: String, switchTarget: MutableState<String?>) {
    setSwitchTarget(switchTarget, null)
    vm.branches.switchBranch(target)
}

// Borra los borradores locales de venta y de pedido antes de cambiar de sucursal.
private fun clearDraftsAndSwitchBranch(vm: BusinessStarterViewModel, target: String, switchTarget: MutableState<String?>) {
    vm.vender.clearDraft("SALE")
    vm.vender.clearDraft("ORDER")
    setSwitchTarget(switchTarget, null)
    vm.branches.switchBranch(target)
}

/**
 * The flag is cleared first, so the confirmation does not reappear while logout proceeds.
 */
private fun confirmLogout(vm: BusinessStarterViewModel, logoutConfirm: MutableState<Boolean>) {
    setLogoutConfirm(logoutConfirm, false)
    vm.logout()
}

/**
 * Nombre corto del usuario. Si el perfil tiene capturados profile.firstName y
 * profile.firstSurname → "${firstName} ${firstSurname}" (recortados). Si faltan →
 * fallback a `account.name`, adelgazado al vuelo: primer token más el penúltimo
 * (con 4 o más tokens) o el segundo (con 2 o 3).
 */
fun accountShortLabel(account: AccountRecord?): String {
    val fn = account?.profile?.firstName
    val fs = account?.profile?.firstSurname
    if (!fn.isNullOrBlank() && !fs.isNullOrBlank()) {
        return "${fn.trim()} ${fs.trim()}"
    }
    // Splitting on whitespace and dropping blanks ignores extra spaces. For example, "A B C D" has
    // four tokens and gives "A C", "A B C" gives "A B", and a null or blank name gives "".
    val tokens = (account?.name ?: "").split(Regex("\\s+")).filter { it.isNotBlank() }
    return when {
        tokens.size >= 4 -> "${tokens.first()} ${tokens[tokens.size - 2]}"
        tokens.size >= 2 -> "${tokens.first()} ${tokens[1]}"
        else -> tokens.firstOrNull().orEmpty()
    }
}

/**
 * Barra superior del espacio de trabajo: título con la sucursal operativa y el plan,
 * regreso opcional, y a la derecha notificaciones y el menú ☰ de la app.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BusinessTopBar(
    account: AccountRecord?,
    businessName: String,
    branchContext: OrganizationContext? = null,
    onBranch: () -> Unit = {},
    manualFallback: Boolean = false,
    header: WorkspaceHeader,
    onBack: (() -> Unit)? = null,
    onSettings: () -> Unit = {},
    onHelp: () -> Unit = {},
    onNotifications: () -> Unit = {},
    unreadCount: Int = 0,
    onPlan: () -> Unit = {},
    onLogout: () -> Unit = {},
) {
    val menu = remember { mutableStateOf(false) }
    // The manual fallback overrides the plan shown. Otherwise the workspace's plan name is shown,
    // or its code when the name is blank.
    val planLabel = if (manualFallback) "Free manual" else mobilePlanDisplayName(account?.workspace?.planCode ?: "", account?.workspace?.planName ?: "")
    // A matrix branch shows "Sucursal Matriz", a name that already starts with "Sucursal " (any
    // case) is kept as it is, and any other name is prefixed, so "Centro" becomes "Sucursal
    // Centro". Without a branch the title is "Sucursal".
    val branchTitle = branchContext?.operationalBranch?.let { branch ->
        if (branch.matrix) "Sucursal Matriz"
        else if (branch.name.startsWith("Sucursal ", ignoreCase = true)) branch.name
        else "Sucursal ${branch.name}"
    } ?: "Sucursal"
    // A fixed wine container colour with onPrimary text and icons. The navigation and action icons
    // set white explicitly.
    val colors = TopAppBarDefaults.topAppBarColors(containerColor = SoftlyWine, titleContentColor = MaterialTheme.colorScheme.onPrimary, actionIconContentColor = MaterialTheme.colorScheme.onPrimary)
    TopAppBar(
        title = { BusinessTopBarTitle(onBack, header, branchContext, onBranch, branchTitle, planLabel) },
        navigationIcon = { BusinessTopBarNavigation(onBack) },
        actions = { BusinessTopBarActions(this, onNotifications, unreadCount, menu, account, onSettings, onPlan, onHelp, onLogout) },
        colors = colors,
    )
}

private fun isMenuOpen(menu: MutableState<Boolean>): Boolean = menu.value

private fun setMenuOpen(menu: MutableState<Boolean>, value: Boolean) {
    menu.value = value
}

private fun setShowBranchPicker(showBranchPicker: MutableState<Boolean>, value: Boolean) { showBranchPicker.value = value }

private fun setSwitchTarget(switchTarget: MutableState<String?>, value: String?) { switchTarget.value = value }

private fun setLogoutConfirm(logoutConfirm: MutableState<Boolean>, value: Boolean) { logoutConfirm.value = value }

// The plan's name as the workspace carries it; a blank name falls back to its code.
private fun mobilePlanDisplayName(code: String, name: String): String = name.ifBlank { code }

// Top bar of the workspace: the title opens the branch picker; settings, plan, help and the bell
// navigate; logout asks for confirmation first.
@Composable
private fun workspaceHeaderContent(
    state: BusinessStarterUiState,
    branchContext: OrganizationContext?,
    manualFoodAccess: Boolean,
    header: WorkspaceHeader,
    administrator: Boolean,
    destination: AppDestination,
    routeHistory: MutableState<List<String>>,
    destinationName: MutableState<String>,
    unreadCount: Int,
    showBranchPicker: MutableState<Boolean>,
    restricted: MutableState<Boolean>,
    venderComposing: MutableState<Boolean>,
    logoutConfirm: MutableState<Boolean>,
    onBack: (() -> Unit)?,
) {
    // Here food means the food sector or manual food access, and it only chooses the settings
    // target.
    val food = state.snapshot.organization?.sector == BusinessSector.FOOD_AND_BEVERAGE || manualFoodAccess
    // The business name prefers the organization snapshot and falls back to the workspace name.
    BusinessTopBar(
        account = state.account,
        businessName = state.snapshot.organization?.name ?: state.account?.workspace?.name.orEmpty(),
        branchContext = branchContext,
        onBranch = { setShowBranchPicker(showBranchPicker, true) },
        manualFallback = manualFoodAccess,
        header = header,
        onBack = onBack,
        onSettings = { navigateToFoodProfileOrSettings(food, administrator, destination, restricted, routeHistory, destinationName, venderComposing) },
        onHelp = { navigateToHelp(administrator, destination, restricted, routeHistory, destinationName, venderComposing) },
        onNotifications = { nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.NOTIFICATIONS) },
        unreadCount = unreadCount,
        onPlan = { navigateToBilling(administrator, destination, restricted, routeHistory, destinationName, venderComposing) },
        onLogout = { setLogoutConfirm(logoutConfirm, true) },
    )
}

@Composable
private fun BusinessTopBarTitle(onBack: (() -> Unit)?, header: WorkspaceHeader, branchContext: OrganizationContext?, onBranch: () -> Unit, branchTitle: String, planLabel: String) {
    // With a back action the title is the screen title from the shared header. Without one it is
    // the branch title and the plan line.
    if (onBack != null) {
        Text(
            text = header.title,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Start,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleLarge,
        )
    } else {
        // Only owners can tap the title. That tap is the only place that opens the branch picker,
        // so non-owners never see it.
        Column(
            modifier = Modifier.clickable(enabled = branchContext?.owner == true, onClick = onBranch),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = branchTitle,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium,
            )
            // Owners see the "Sucursales ▾" hint next to the plan label, because only for them
            // does the title open the picker.
            Text(
                text = if (branchContext?.owner == true) "$planLabel · Sucursales ▾" else planLabel,
                color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.8f),
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun BusinessTopBarNavigation(onBack: (() -> Unit)?) {
    // The navigation icon exists only while a back action is supplied.
    if (onBack != null) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Atrás", tint = Color.White)
        }
    }
}

@Composable
private fun BusinessTopBarActions(scope: RowScope, onNotifications: () -> Unit, unreadCount: Int, menu: MutableState<Boolean>, account: AccountRecord?, onSettings: () -> Unit, onPlan: () -> Unit, onHelp: () -> Unit, onLogout: () -> Unit) {
    IconButton(onClick = onNotifications) {
        // A badge appears only for a positive count.
        if (unreadCount > 0) {
            BadgedBox(
                badge = {
                    Badge(containerColor = Color(0xFFFFD54F), contentColor = Color.Black) {
                        // Counts above 99 are capped, so 150 shows "99+" and 99 shows "99".
                        Text(if (unreadCount > 99) "99+" else unreadCount.toString())
                    }
                },
            ) {
                Icon(Icons.Outlined.NotificationsNone, contentDescription = "Notificaciones", tint = Color.White)
            }
        } else {
            Icon(Icons.Outlined.NotificationsNone, contentDescription = "Notificaciones", tint = Color.White)
        }
    }
    // The account avatar opens the menu. The semantics label "Cuenta" is given without merging
    // descendants.
    IconButton(
        onClick = { setMenuOpen(menu, true) },
        modifier = Modifier.semantics(mergeDescendants = false) {
            contentDescription = "Cuenta"
        },
        content = {
            ProfileAvatar(account?.avatar.orEmpty(), account?.name.orEmpty(), sizeDp = 34)
        },
    )
    // The menu's visibility is read from the shared flag, and a tap outside it clears the flag.
    DropdownMenu(
        expanded = isMenuOpen(menu),
        onDismissRequest = { setMenuOpen(menu, false) },
        modifier = Modifier.width(282.dp),
        shape = RoundedCornerShape(16.dp),
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        AccountDropdownContent(menu, account, onHelp, onPlan, onSettings, onLogout)
    }
}

// Builds the content of the account dropdown menu in the top bar.
// Each action closes the menu before running its callback.
@Composable
private fun ColumnScope.AccountDropdownContent(
    menu: MutableState<Boolean>,
    account: AccountRecord?,
    onHelp: () -> Unit,
    onPlan: () -> Unit,
    onSettings: () -> Unit,
    onLogout: () -> Unit,
) {
    Surface(
        shape = RoundedCornerShape(13.dp),
        color = Color(0xFFF5F6F8),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The menu header uses the short label for both the avatar and the name, while the top
            // bar's avatar uses the full account name.
            ProfileAvatar(account?.avatar.orEmpty(), accountShortLabel(account), 37)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    accountShortLabel(account),
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    account?.email.orEmpty(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
    AccountDropdownAction(SoftlyAsset.SETTINGS, "Configuración", "Cuenta y preferencias") {
        menu.value = false
        onSettings()
    }
    AccountDropdownAction(SoftlyAsset.CROWN, "Mi plan", "Plan y beneficios") {
        menu.value = false
        onPlan()
    }
    AccountDropdownAction(SoftlyAsset.HELP, "Centro de ayuda", "Soporte y preguntas") {
        menu.value = false
        onHelp()
    }
    HorizontalDivider(
        color = MaterialTheme.colorScheme.outlineVariant,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
    )
    // Marked as danger, which colours it with the error colour and gives it the logout icon.
    AccountDropdownAction(SoftlyAsset.PROFILE, "Cerrar sesión", "Salir de esta cuenta", danger = true) {
        menu.value = false
        onLogout()
    }
    Spacer(Modifier.height(9.dp))
}

@Composable
private fun AccountDropdownAction(
    asset: SoftlyAsset,
    title: String,
    detail: String,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    // Danger actions use the error colour for both the text and the icon.
    val ink = if (danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
    DropdownMenuItem(
        text = { Text(title, color = ink, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium) },
        onClick = onClick,
        modifier = Modifier
            .padding(horizontal = 6.dp)
            .heightIn(min = 46.dp),
        leadingIcon = {
            val vector = when {
                // The icon is chosen from the danger flag and then from the exact title, not from
                // the asset. Renaming "Configuración" or "Mi plan" would therefore drop them to
                // the help icon.
                danger -> Icons.Outlined.Logout
                title == "Configuración" -> Icons.Outlined.Settings
                title == "Mi plan" -> Icons.Outlined.WorkspacePremium
                else -> Icons.Outlined.HelpOutline
            }
            Icon(vector, contentDescription = null, modifier = Modifier.size(20.dp), tint = ink)
        },
        trailingIcon = {
            Icon(Icons.Outlined.ChevronRight, contentDescription = null)
        },
    )
}

// Navigation and route history helpers of the main workspace screen,
// plus some of its buttons.

@Composable
fun RestrictedConfirmButton(restricted: MutableState<Boolean>) {   TextButton(onClick = { restricted.value = false }) { Text("Entendido") } }

// Non-administrators are blocked from admin-only destinations; the main tabs start a fresh route history.
fun nav(administrator: Boolean, destination: AppDestination, restricted: MutableState<Boolean>, routeHistory: MutableState<List<String>>, destinationName: MutableState<String>, venderComposing: MutableState<Boolean>, d: AppDestination) {  if (!administrator && d in setOf(AppDestination.FINANCE, AppDestination.CASH, AppDestination.FLOW_ANALYSIS, AppDestination.TEAM, AppDestination.TEAM_CREATE, AppDestination.CAPACITY, AppDestination.BRANCH_CREATE, AppDestination.LEDGER, AppDestination.BILLING, AppDestination.EXPENSES, AppDestination.ASSETS, AppDestination.INTEGRATIONS)) { restricted.value = true; return };  if (d == destination) return;  routeHistory.value = if (d in setOf(AppDestination.TODAY, AppDestination.SALES, AppDestination.PRODUCTS, AppDestination.MORE)) emptyList() else routeHistory.value + destinationName.value;  venderComposing.value = false;  destinationName.value = d.name }

/**
 * Pops the last stored name into the current destination, for example history [TODAY, MORE] on
 * FINANCE gives MORE with history [TODAY]. An empty history does nothing, and the restored
 * destination is not checked against nav's admin rules.
 */
fun routeBack(routeHistory: MutableState<List<String>>, destinationName: MutableState<String>) {  if (routeHistory.value.isNotEmpty()) { destinationName.value = routeHistory.value.last(); routeHistory.value = routeHistory.value.dropLast(1) } }

/**
 * SALES is open to every role and is a main tab, so nav clears the history and the composing flag.
 * When SALES is already showing, nav returns without changing anything.
 */
fun navigateToSales(administrator: Boolean, destination: AppDestination, restricted: MutableState<Boolean>, routeHistory: MutableState<List<String>>, destinationName: MutableState<String>, venderComposing: MutableState<Boolean>) {   nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.SALES) }

/**
 * A text button that sends the user to SALES through navigateToSales.
 */
@Composable
fun SalesButton(administrator: Boolean, destination: AppDestination, routeHistory: MutableState<List<String>>, destinationName: MutableState<String>, restricted: MutableState<Boolean>, venderComposing: MutableState<Boolean>) {   TextButton(onClick = { navigateToSales(administrator, destination, restricted, routeHistory, destinationName, venderComposing) }) { Text("Vender") } }

/**
 * TODAY is a main tab too, so going there empties the route history and leaves no back target.
 */
fun navigateToToday(administrator: Boolean, destination: AppDestination, restricted: MutableState<Boolean>, routeHistory: MutableState<List<String>>, destinationName: MutableState<String>, venderComposing: MutableState<Boolean>) {   nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.TODAY) }
