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
    // rememberSaveable keeps the launch screen from replaying after a configuration change.
    var opening by rememberSaveable { mutableStateOf(true) }
    val state by vm.state.collectAsStateWithLifecycle()
    val bootstrap by vm.bootstrap.collectAsStateWithLifecycle()
    val billing by vm.billing.state.collectAsStateWithLifecycle()
    val legalState by vm.legal.state.collectAsStateWithLifecycle()
    val entryFoodState by vm.food.state.collectAsStateWithLifecycle()
    val entryBranches by vm.branches.state.collectAsStateWithLifecycle()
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
    val foodManualAccess = FoodContract.manualFallback(entryFoodState.context, state.account?.workspace?.id)
    // Legal compliance only applies once a profile has been chosen.
    LaunchedEffect(state.account?.id, state.account?.profileSelectionRequired) {
        // Passes null while signed out or while a profile is still to be chosen.
        vm.legal.bind(state.account?.takeUnless { it.profileSelectionRequired }?.id)
    }
    LaunchedEffect(
        state.account?.id,
        state.account?.workspace?.id,
        state.account?.profileSelectionRequired,
        legalState.accepted
    ) {
        // Billing is bound only after legal acceptance. The account and workspace keys make it
        // bind again after a switch.
        if (legalState.accepted) {
            vm.bindBilling()
        }
    }

    val snackbar = remember { SnackbarHostState() }
    val uriHandler = LocalUriHandler.current
    LaunchedEffect(state.message) {
        // While signed out with an error set, the message is neither shown nor cleared; AuthScreen
        // receives that error instead.
        if (!state.message.isNullOrBlank() && (state.account != null || state.error == null)) {
            snackbar.showSnackbar(state.message.orEmpty())
            // showSnackbar suspends until the snackbar is dismissed, so the notice is cleared only
            // afterwards. A new message restarts this effect and cancels the one being shown.
            vm.clearNotice()
        }
    }
    LaunchedEffect(state.externalUrl) {
        state.externalUrl?.let { url ->
            runCatching { uriHandler.openUri(url) }
            // This runs even when openUri throws, so a URL that cannot be opened is still marked
            // handled and is not retried on recomposition.
            vm.externalUrlOpened()
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(
        state.account?.id,
        state.account?.workspace?.id,
        state.account?.profileSelectionRequired,
        legalState.accepted,
        lifecycleOwner
    ) {
        if (state.account?.profileSelectionRequired != true && legalState.accepted) {
            // refreshOnResume runs each time the lifecycle reaches STARTED. The loop is cancelled
            // and restarted when the account, workspace, profile requirement or legal acceptance
            // changes.
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { vm.refreshOnResume() }
        }
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Branches are checked in order and the first match wins. The account == null branch comes
        // before every account!! below, so those dereferences only run with an account present.
        when {
            opening -> BrandLaunchScreen { opening = false }
            // The account check is needed because EntryTransitionScreen dereferences it.
            state.entryTransition && state.account != null -> EntryTransitionScreen(state.account!!) { vm.finishEntryTransition() }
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
            state.account!!.profileSelectionRequired -> MobileProfileScreen(state.account!!.workspace?.name.orEmpty(), state.loading, vm::profileAction, vm::logout)
            !legalState.checked || !legalState.accepted -> LegalConsentScreen(legalState, vm::acceptLegal, vm.legal::refresh, vm::logout)
            legalState.deletionStatus in setOf("REQUESTED", "PROCESSING") ->
                AccountDeletionSubmittedScreen(legalState, vm::logout)
            state.account!!.eligibility.managed && state.account!!.workspace == null && !state.account!!.eligibility.linkedWorkspace ->
                ManagedAccountScreen(state.account!!, vm::logout)
            state.account!!.profile == null && state.account!!.workspace == null ->
                PersonalProfileScreen(state.account!!, state.geo, vm::updateProfile, vm::logout, state.geoLoading, state.geoError, vm::reloadGeo)
            state.account!!.profile?.welcomeSeen != true && state.account!!.workspace == null -> WelcomeScreen(state.account!!, vm::continueFromWelcome, vm::logout)
            state.account!!.workspace == null -> OnboardingScreen(vm::createBusiness, state.loading)
            entryBranches.context?.profileBlocked == true -> {
                ProfilePausedScreen(entryBranches.context?.operationalBranch?.name.orEmpty(), entryBranches.context?.pendingCount ?: 0, entryBranches.context?.profileMessage.orEmpty(), { vm.branches.refresh(); vm.retryAccess() }, vm::logout)
            }
            // Recovery codes keep this screen up until they are acknowledged, whatever the sync
            // mode.
            state.authenticator.recoveryCodes.isNotEmpty() ||
                state.sync.mode in setOf("VERIFY_IDENTITY", "REVIEW_ACCESS") ||
                (state.sync.mode == "REVIEW_LICENSE" && !foodManualAccess) -> {
                AccessRecoveryScreen(state.sync, state.authenticator, vm::loadAuthenticator, vm::beginAuthenticator, vm::verifyAuthenticator, vm::acknowledgeRecoveryCodes, vm::retryAccess, vm::logout)
            }
            // The workspace check guards the workspace!! dereference.
            bootstrap.active && state.account!!.workspace != null -> MobileBootstrapScreen(state.account!!.workspace!!.name, bootstrap, vm::retryBootstrap, vm::completeBootstrap, vm::logout)
            state.snapshot.organization == null && !foodManualAccess -> CloudPreparingScreen(state.account?.workspace?.name.orEmpty(), state.sync, vm::logout, vm::retryAccess)
            // The workspace is rebuilt whenever the account or its workspace changes.
            else -> key(state.account!!.id, state.account!!.workspace?.id) {
                MainWorkspace(state, vm, notificationOrder, onNotificationOpened, notificationInbox, onNotificationInboxOpened, notificationEvent, onNotificationEventConsumed, notificationItem, onNotificationItemConsumed)
            }
        }
        SnackbarHost(snackbar, modifier = Modifier.align(Alignment.BottomCenter).padding(horizontal = 18.dp, vertical = 20.dp))
        // The dialog is shown only while signed in; signed-out errors go to AuthScreen.
        if (state.account != null && state.error.orEmpty().isNotBlank()) {
            AlertDialog(
                onDismissRequest = { vm.clearNotice() },
                title = { Text("Error") },
                text = { Text(state.error.orEmpty()) },
                confirmButton = { TextButton({ vm.clearNotice() }) { Text("OK") } }
            )
        }
        // Dims the screen while loading, except before launch ends, during profile selection, and
        // on onboarding (no workspace, welcome seen), which gets the loading flag itself.
        if (state.loading && state.account != null && state.account?.profileSelectionRequired != true &&
                !opening &&
                !(state.account?.workspace == null && state.account?.profile?.welcomeSeen == true)) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.scrim.copy(alpha = 0.12f)) {}
        }
    }
}

/**
 * The dashboard flag is turned off before logout runs.
 */
@Composable
fun ActionButton(vm: BusinessStarterViewModel) {   TextButton(onClick = { vm.setDashboard(false); vm.logout() }) { Text("Acción") } }

// A discounted quote waits for confirmation; the sale is only saved while the same account and workspace are active.
private fun quoteSale(vm: BusinessStarterViewModel, quotedCart: MutableState<JSONObject?>, acceptQuote: MutableState<(() -> Unit)?>, cancelQuote: MutableState<(() -> Unit)?>, payload: JSONObject, food: Boolean, save: (String?) -> Unit, fail: (String) -> Unit) {  val organizationOwner = vm.state.value.account?.id; val organizationWorkspace = vm.state.value.account?.workspace?.id; fun guardedSave(hash: String?) { if (vm.state.value.account?.id == organizationOwner && vm.state.value.account?.workspace?.id == organizationWorkspace) save(hash) else fail("El negocio cambió. Vuelve a consultar el carrito.")  }; vm.finance.quote(payload, food) { result -> result.onSuccess { quote -> if (quote.optLong("discountCents") > 0L) { quotedCart.value = quote; acceptQuote.value = { guardedSave(quote.optString("quoteHash")) }; cancelQuote.value = { fail("Venta sin confirmar. El carrito se conserva.") }  } else guardedSave(null)  }; result.onFailure { fail(it.message ?: "No se pudo consultar el precio del carrito.")  } } }
