/*
 * Holds the app's screen state: a BusinessStarterUiState flow, a bootstrap flow and a
 * pull-to-refresh flag. Account changes go through accountChanged, which republishes the stored
 * account, points the repository at the workspace, rebinds the branch, food, finance and sales
 * controllers and, when there is a workspace, starts a pulse. Most user actions run through busy,
 * which turns loading on, turns any non-cancellation failure into the error message and always
 * turns loading off again. pulse runs at most one PulseCoroutine at a time, and login,
 * authenticator and bootstrap flows end by calling it, directly or through accountChanged.
 */
package com.quameria.businessstarter.ui

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quameria.businessstarter.auth.AccountStore
import com.quameria.businessstarter.auth.AuthenticatorEnrollment
import com.quameria.businessstarter.auth.AuthenticatorUiState
import com.quameria.businessstarter.auth.NativeGoogleChallenge
import com.quameria.businessstarter.auth.ProfileInput
import com.quameria.businessstarter.auth.RegistrationInput
import com.quameria.businessstarter.auth.TeamMemberInput
import com.quameria.businessstarter.billing.BillingApi
import com.quameria.businessstarter.billing.BillingIdentity
import com.quameria.businessstarter.billing.MobileBillingController
import com.quameria.businessstarter.data.AppSnapshot
import com.quameria.businessstarter.data.BusinessRepository
import com.quameria.businessstarter.data.BusinessSetupInput
import com.quameria.businessstarter.data.DashboardReport
import com.quameria.businessstarter.finance.FinanceController
import com.quameria.businessstarter.food.FoodController
import com.quameria.businessstarter.food.FoodPendingStore
import com.quameria.businessstarter.inventory.InventoryAction
import com.quameria.businessstarter.legal.LegalComplianceController
import com.quameria.businessstarter.organization.BranchContextController
import com.quameria.businessstarter.shared.FiscalProfile
import com.quameria.businessstarter.shared.PaymentMethod
import com.quameria.businessstarter.sync.CloudBusinessRepository
import com.quameria.businessstarter.vender.VenderController
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import java.time.ZoneId

/** Screen state holder: the account, the workspace snapshot and the six cloud controllers. */
class BusinessStarterViewModel(
    internal val repository: BusinessRepository,
    internal val accountStore: AccountStore,
    foodPendingStore: FoodPendingStore,
) : ViewModel() {
    /**
     * Seeded synchronously from the account store, so the first frame already knows whether an
     * account exists and who is signed in, before any network call.
     */
    internal val _state = MutableStateFlow(
        BusinessStarterUiState(hasRegisteredAccount = accountStore.hasRegisteredAccount(), account = accountStore.current(), loading = false),
    )
    val state: StateFlow<BusinessStarterUiState> = _state
    /**
     * Reset to defaults on logout, switched on by createBusiness and off by completeBootstrap;
     * retryBootstrap puts its phase back to "CONNECTING" before pulsing.
     */
    internal val _bootstrap = MutableStateFlow(MobileBootstrapUiState())
    val bootstrap: StateFlow<MobileBootstrapUiState> = _bootstrap
    /**
     * True only while refreshWorkspace runs; its finally block clears it even when a step throws
     * or is cancelled.
     */
    private val _pullRefreshing = MutableStateFlow(false)
    val pullRefreshing: StateFlow<Boolean> = _pullRefreshing
    /**
     * Lets pulse refuse a second run while one is active, and lets logout cancel the running one.
     */
    internal var pulseJob: Job? = null
    /**
     * retryAccess stores the current identity here before calling pulse(true). pulse clears it
     * only when it goes on to launch a run, so it stays set when pulse returns early because the
     * repository is not cloud-backed or a run is already active.
     */
    internal var accessRetryIdentity: Pair<String, String>? = null

    /**
     * These controllers are declared before init, and Kotlin runs property initializers and init
     * blocks in source order, so init can bind them; placing init above them would find them null.
     * All share viewModelScope, so coroutines they start there end when the ViewModel is cleared.
     */
    val billing = MobileBillingController(BillingApi(accountStore), viewModelScope, BillingIdentityFunction(this))
    val legal = LegalComplianceController(accountStore, viewModelScope)
    /**
     * The food controller can start a pulse through this callback, which passes the same
     * single-run guard as every other caller.
     */
    val food = FoodController(accountStore, viewModelScope, foodPendingStore) { pulse() }
    val branches = BranchContextController(accountStore, viewModelScope, RebindControllersFunction(this))
    val finance = FinanceController(accountStore, viewModelScope, foodPendingStore)
    internal val vender = VenderController(accountStore, viewModelScope, foodPendingStore)

    /**
     * Status is collected only for a CloudBusinessRepository; with any other repository pulse also
     * does nothing.
     */
    init {
        (repository as? CloudBusinessRepository)?.let { cloud -> viewModelScope.launch { collectCloudStatus(cloud, this@BusinessStarterViewModel) } }
        // Collects for as long as viewModelScope lives, since nothing here cancels it.
        viewModelScope.launch { StateToTripleFlow(state).collect(IdentityVerificationCollector(this@BusinessStarterViewModel)) }
        // A session restored from the store that already has a workspace gets its controllers
        // bound and a first pulse right away.
        if (state.value.account?.workspace != null) {
            branches.bind()
            rebindOperationalControllers()
            pulse()
        }
    }

    /** Runs [block] with loading on; a failure becomes the state's error message. */
    private fun busy(block: suspend () -> Unit): Job = viewModelScope.launch {
        // Clearing error and message first means the screen shows only the outcome of this call.
        _state.value = _state.value.copy(loading = true, error = null, message = null)
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failure without a message gets the generic text, so error is never null after a
            // failure here.
            _state.value = _state.value.copy(error = e.message ?: "No se pudo completar la operación.")
        } finally {
            // Runs on success, failure and cancellation, so loading does not stay on after this
            // job.
            _state.value = _state.value.copy(loading = false)
        }
    }

    /** Publishes the account the store now holds and rebinds everything that depends on it. */
    private fun accountChanged() {
        // Reads the store rather than taking a parameter, so callers update the store first:
        // login, OAuth completion, profile actions and workspace creation all do.
        val account = accountStore.current()
        _state.value = _state.value.copy(account = account, hasRegisteredAccount = accountStore.hasRegisteredAccount())
        // A null workspace id unbinds the repository; branches are rebound before the three
        // operational controllers.
        repository.bindWorkspace(account?.workspace?.id)
        branches.bind()
        rebindOperationalControllers()
        if (account?.workspace != null) pulse()
    }

    /**
     * Account id paired with workspace id; null when no account is stored or it has no workspace
     * yet.
     */
    internal fun authenticatorIdentity(): Pair<String, String>? =
        accountStore.current()?.let { account -> account.workspace?.let { account.id to it.id } }

    /**
     * The flag is true for role OWNER or ADMIN in any letter case, or when the account owns the
     * workspace: role "admin" gives true, and role "cashier" gives true only if ownerUserId equals
     * the account id.
     */
    internal fun billingIdentity(): BillingIdentity? = accountStore.current()?.let { account ->
        account.workspace?.let { BillingIdentity(account.id, it.id, it.role.uppercase() in setOf("OWNER", "ADMIN") || it.ownerUserId == account.id) }
    }

    internal fun rebindOperationalControllers() {
        food.bind()
        finance.bind()
        vender.bind()
    }

    fun bindBilling() {
        // Binds first so the refresh runs for the current identity, which is null when signed out.
        billing.bind(billingIdentity())
        billing.refresh()
    }

    fun pulse(retryingAccess: Boolean = false) {
        // Non-cloud repositories have nothing to pulse, and an active run absorbs repeated calls
        // instead of queuing another.
        val cloud = repository as? CloudBusinessRepository ?: return
        if (pulseJob?.isActive == true) return
        // The identity is captured when the run starts, so a later account change does not alter
        // it for that run.
        val identity = authenticatorIdentity()
        if (retryingAccess) accessRetryIdentity = null
        pulseJob = viewModelScope.launch { with(PulseCoroutine(identity, cloud, this@BusinessStarterViewModel, retryingAccess)) { execute() } }
    }

    internal suspend fun loadVisibleSnapshot(): AppSnapshot = repository.loadSnapshot()

    internal suspend fun defaultReport(snapshot: AppSnapshot): DashboardReport? {
        // Without an organization there is no dashboard to load.
        if (snapshot.organization == null) return null
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        // Local midnight of the month's first day up to local midnight of tomorrow, in epoch
        // milliseconds: on day 15 it covers day 1 00:00 to day 16 00:00, so today is fully
        // included.
        return repository.loadDashboard(today.withDayOfMonth(1).atStartOfDay(zone).toInstant().toEpochMilli(), today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli())
    }

    fun checkSession() {
        viewModelScope.launch {
            // A failed refresh is ignored, and the stored account is compared as it stands.
            runCatching { accountStore.refresh() }
            val account = accountStore.current()
            // A different account or workspace needs the full rebind; the same ones only get the
            // fresher account object published.
            if (account?.id != _state.value.account?.id || account?.workspace?.id != _state.value.account?.workspace?.id) accountChanged()
            else _state.value = _state.value.copy(account = account)
        }
    }

    fun refreshOnResume() {
        // When signed out, both the session check and the pulse are skipped.
        if (_state.value.account == null) return
        checkSession()
        pulse()
    }

    fun refreshWorkspace() {
        viewModelScope.launch {
            _pullRefreshing.value = true
            try {
                // pulse may return without launching when a run is already active; awaitPulse is
                // called before the four controllers refresh one after another.
                pulse()
                RefreshWorkspaceJoin(this@BusinessStarterViewModel).awaitPulse()
                branches.refresh()
                vender.refresh()
                food.refresh()
                finance.refresh()
            } finally {
                _pullRefreshing.value = false
            }
        }
    }

    fun refreshSales() = vender.refresh()

    fun handleDeepLink(link: String) {
        val uri = Uri.parse(link)
        // Links without a code parameter are ignored; the state parameter may be absent and is
        // then passed as null.
        val code = uri.getQueryParameter("code") ?: return
        // The result goes into oauthPending, which completeMicrosoftLink and
        // completeMicrosoftCreate read afterwards.
        busy { _state.value = _state.value.copy(oauthPending = accountStore.consumeMicrosoft(code, uri.getQueryParameter("state"))) }
    }

    fun register(input: RegistrationInput) = busy {
        val email = accountStore.register(input)
        // Only records the email for the verification prompt; no account is bound here.
        _state.value = _state.value.copy(registrationVerificationEmail = email, hasRegisteredAccount = accountStore.hasRegisteredAccount())
    }

    fun login(email: String, password: String) = busy {
        // require throws with this text, which busy shows as the error; the email is trimmed but
        // the password is passed as typed.
        require(email.isNotBlank() && password.isNotBlank()) { "Escribe tu correo y tu contraseña." }
        accountStore.login(email.trim(), password)
        // entryTransition is set before accountChanged publishes the account;
        // finishEntryTransition turns it off.
        _state.value = _state.value.copy(entryTransition = true)
        accountChanged()
    }

    fun resendVerification(email: String) = busy {
        _state.value = _state.value.copy(message = "Reenviamos el correo de verificación a ${accountStore.resendVerification(email)}.")
    }

    fun acknowledgeRegistrationVerification() {
        _state.value = _state.value.copy(registrationVerificationEmail = null)
    }

    fun beginMicrosoft() {
        // Runs outside busy, so no loading is shown; a failure without a message leaves error
        // null.
        runCatching { accountStore.beginMicrosoft() }
            .onSuccess { _state.value = _state.value.copy(externalUrl = it) }
            .onFailure { _state.value = _state.value.copy(error = it.message) }
    }

    fun beginGoogle() = busy {
        // Clearing nativeGoogleFallback hides any earlier fallback offer before the new attempt.
        _state.value = _state.value.copy(nativeGoogleChallenge = accountStore.prepareGoogleNative(), nativeGoogleFallback = null)
    }

    fun completeGoogleNative(challenge: NativeGoogleChallenge, credential: String) = busy {
        // The challenge is cleared before it is consumed, so it is gone even if
        // consumeGoogleNative fails.
        _state.value = _state.value.copy(nativeGoogleChallenge = null)
        _state.value = _state.value.copy(oauthPending = accountStore.consumeGoogleNative(challenge, credential))
    }

    private fun endGoogleNative(fallback: String?) {
        // The current challenge, possibly null, goes to the store before the state drops it; a
        // null fallback shows no fallback offer.
        accountStore.cancelGoogleNative(_state.value.nativeGoogleChallenge)
        _state.value = _state.value.copy(nativeGoogleChallenge = null, nativeGoogleFallback = fallback)
    }

    fun nativeGoogleCancelled() = endGoogleNative(null)

    fun nativeGoogleUnavailable() = endGoogleNative("Google no está disponible en este dispositivo. Puedes continuar en el navegador.")

    fun nativeGoogleFailed(message: String) = endGoogleNative(message)

    fun beginGoogleBrowser() {
        runCatching { accountStore.beginGoogle() }
            .onSuccess { _state.value = _state.value.copy(externalUrl = it, nativeGoogleFallback = null) }
            .onFailure { _state.value = _state.value.copy(error = it.message) }
    }

    fun dismissGoogleFallback() {
        _state.value = _state.value.copy(nativeGoogleFallback = null)
    }

    fun externalUrlOpened() {
        _state.value = _state.value.copy(externalUrl = null)
    }

    fun completeMicrosoftLink(password: String) = busy {
        // checkNotNull throws with this text when no OAuth sign-in is pending, and busy shows it
        // as the error.
        val pending = checkNotNull(_state.value.oauthPending) { "El inicio de sesión venció. Vuelve a intentarlo." }
        accountStore.completeMicrosoft(pending, password)
        _state.value = _state.value.copy(oauthPending = null)
        accountChanged()
    }

    fun completeMicrosoftCreate(profile: ProfileInput) = busy {
        val pending = checkNotNull(_state.value.oauthPending) { "El inicio de sesión venció. Vuelve a intentarlo." }
        // Creating an account passes an empty password along with the profile, while linking
        // passes the typed password.
        accountStore.completeMicrosoft(pending, "", profile)
        _state.value = _state.value.copy(oauthPending = null)
        accountChanged()
    }

    fun clearNotice() {
        _state.value = _state.value.copy(message = null, error = null)
    }

    fun finishEntryTransition() {
        _state.value = _state.value.copy(entryTransition = false)
    }

    fun reloadGeo() {
        viewModelScope.launch {
            // Geo loading has its own flags and leaves the general loading and error fields alone.
            _state.value = _state.value.copy(geoLoading = true, geoError = null)
            runCatching { accountStore.geo() }
                .onSuccess { _state.value = _state.value.copy(geo = it, geoLoading = false) }
                .onFailure { _state.value = _state.value.copy(geoLoading = false, geoError = it.message ?: "No se pudo cargar la lista de departamentos.") }
        }
    }

    fun profileAction(action: String, body: JSONObject, done: (JSONObject) -> Unit = {}) = busy {
        val reply = accountStore.profileRequest(action, body)
        // accountChanged runs before done, so the callback sees the refreshed account; done is not
        // called when the request fails.
        accountChanged()
        done(reply)
    }

    fun logout(): Job = viewModelScope.launch {
        // The running pulse is cancelled first, and a failed server logout is ignored so local
        // cleanup continues.
        pulseJob?.cancel()
        runCatching { accountStore.logout() }
        repository.bindWorkspace(null)
        legal.bind(null)
        billing.bind(null)
        branches.bind()
        rebindOperationalControllers()
        _bootstrap.value = MobileBootstrapUiState()
        // The whole state is replaced, so every other field, themeMode and language included,
        // returns to BusinessStarterUiState's defaults.
        _state.value = BusinessStarterUiState(hasRegisteredAccount = accountStore.hasRegisteredAccount(), loading = false)
    }

    fun acceptLegal() {
        legal.accept {}
    }

    fun updateProfile(input: ProfileInput) = busy {
        accountStore.updateProfile(input)
        _state.value = _state.value.copy(account = accountStore.current())
    }

    fun continueFromWelcome() = busy {
        accountStore.markWelcomeSeen()
        _state.value = _state.value.copy(account = accountStore.current())
    }

    fun createBusiness(input: BusinessSetupInput) = busy {
        accountStore.createWorkspace(input)
        // Bootstrap is activated before accountChanged starts the pulse for the new workspace.
        _bootstrap.value = MobileBootstrapUiState(active = true)
        accountChanged()
    }

    fun retryBootstrap() {
        // Only the phase, as a plain string, and the message are reset; the rest of the bootstrap
        // state is kept.
        _bootstrap.value = _bootstrap.value.copy(phase = "CONNECTING", message = "")
        pulse()
    }

    fun completeBootstrap() {
        _bootstrap.value = _bootstrap.value.copy(active = false)
    }

    fun retryAccess() {
        accessRetryIdentity = authenticatorIdentity()
        pulse(true)
    }

    /** Applies the server's authenticator answer to the state. */
    private fun authenticatorAnswer(json: JSONObject) {
        val enrollment = json.optJSONObject("enrollment")?.let {
            AuthenticatorEnrollment(it.optString("factorId"), it.optString("secret"), it.optString("provisioningUri"))
        }
        // Missing fields give null here; below, a missing flag reads as false, and missing
        // recovery codes keep the ones already held.
        val codes = json.optJSONArray("recoveryCodes")?.let { array -> (0 until array.length()).map(array::getString) }
        _state.value = _state.value.copy(
            authenticator = _state.value.authenticator.copy(
                loading = false, error = null,
                enrolled = json.optBoolean("enrolled"), verified = json.optBoolean("verified"), enrollment = enrollment,
                recoveryCodes = codes ?: _state.value.authenticator.recoveryCodes,
                requiredByOrganization = json.optBoolean("requiredByOrganization"), factorAvailable = json.optBoolean("factorAvailable"),
            ),
        )
    }

    /**
     * after runs only on success, once the answer has been applied.
     */
    private fun authenticatorCall(call: suspend () -> JSONObject, after: () -> Unit = {}) {
        viewModelScope.launch {
            _state.value = _state.value.copy(authenticator = _state.value.authenticator.copy(loading = true, error = null))
            runCatching { call() }
                .onSuccess { authenticatorAnswer(it); after() }
                .onFailure { _state.value = _state.value.copy(authenticator = _state.value.authenticator.copy(loading = false, error = it.message)) }
        }
    }

    fun loadAuthenticator() = authenticatorCall({ accountStore.authenticator() })

    fun beginAuthenticator(password: String?) = authenticatorCall({ accountStore.authenticator("enroll", password = password.orEmpty()) })

    /**
     * A recovery code is sent with an empty factorId, an enrollment code with the factor of the
     * current enrollment. Access is retried right away unless recovery codes are waiting to be
     * shown; then acknowledgeRecoveryCodes clears them and retries.
     */
    fun verifyAuthenticator(code: String, recovery: Boolean) = authenticatorCall(
        { accountStore.authenticator("verify", code = code.trim(), factorId = if (recovery) "" else _state.value.authenticator.enrollment?.factorId.orEmpty()) },
    ) { if (_state.value.authenticator.recoveryCodes.isEmpty()) retryAccess() }

    fun acknowledgeRecoveryCodes() {
        _state.value = _state.value.copy(authenticator = _state.value.authenticator.copy(recoveryCodes = emptyList()))
        retryAccess()
    }

    fun startMobileAuthenticatorSetup() = loadAuthenticator()

    fun verifyMobileAuthenticator(password: String) = beginAuthenticator(password)

    fun enableMobileAuthenticator(code: String) = verifyAuthenticator(code, false)

    fun disableMobileAuthenticator(code: String, password: String) =
        authenticatorCall({ accountStore.authenticator("disable", code = code.trim(), password = password) })

    fun inventoryAction(action: InventoryAction, complete: (Result<String?>) -> Unit) {
        val org = _state.value.snapshot.organization?.id
        // Without an organization the callback fails at once and no pending flags are set.
        if (org == null) {
            complete(Result.failure(IllegalStateException("Crea o abre un negocio antes de usar el inventario.")))
            return
        }
        // The pending flag and the action are published before the request starts.
        _state.value = _state.value.copy(inventoryPending = true, pendingInventoryAction = action)
        viewModelScope.launch { InventoryActionExecution(action, this@BusinessStarterViewModel, org, complete).run() }
    }

    suspend fun customersRequest(method: String, path: String, body: JSONObject?, entityId: String?): JSONObject =
        accountStore.operationsRequest(method, "/v1/mobile/customers$path", body)

    fun customerPayment(clientLedgerId: String, amountCents: Long, paymentMethod: PaymentMethod) = busy {
        repository.recordCustomerPayment(clientLedgerId, amountCents, paymentMethod)
        // The snapshot is reloaded after the payment is recorded, then the confirmation message is
        // set.
        _state.value = _state.value.copy(snapshot = repository.loadSnapshot(), message = "Pago registrado.")
    }

    fun addWorkspaceMember(input: TeamMemberInput, done: (Result<Unit>) -> Unit) {
        viewModelScope.launch {
            // Runs outside busy, so only the callback learns of a failure; on success the returned
            // member list replaces cloudMembers before done runs.
            val result = runCatching { accountStore.addMember(input) }
            result.onSuccess { _state.value = _state.value.copy(cloudMembers = it) }
            done(result.map {})
        }
    }

    fun deactivateWorkspaceMember(userId: String): Job = busy {
        _state.value = _state.value.copy(cloudMembers = accountStore.deactivateMember(userId))
    }

    fun formalize(profile: FiscalProfile) = busy {
        repository.formalizeBusiness(profile)
        _state.value = _state.value.copy(snapshot = repository.loadSnapshot(), message = "Perfil fiscal guardado.")
    }

    /** The settings' appearance choices ("SYSTEM"/"LIGHT"/"DARK", "es"/"en"), kept in the screen state. */
    fun setThemeMode(mode: String) {
        _state.value = _state.value.copy(themeMode = mode)
    }

    fun setLanguage(code: String) {
        _state.value = _state.value.copy(language = code)
    }

    /** The dashboard flag (the root's ActionButton turns it off before logout). */
    fun setDashboard(value: Boolean) {
        _state.value = _state.value.copy(dashboard = value)
    }

    companion object {
        /**
         * Returns a factory that passes these three arguments to the ViewModel's constructor.
         */
        fun factory(repository: BusinessRepository, accountStore: AccountStore, foodPendingStore: FoodPendingStore): ViewModelProvider.Factory =
            BusinessStarterViewModelFactory(repository, accountStore, foodPendingStore)
    }
}
