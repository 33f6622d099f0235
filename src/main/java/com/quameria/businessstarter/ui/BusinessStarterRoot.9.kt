package com.quameria.businessstarter.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.LockClock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quameria.businessstarter.auth.TeamMemberInput
import com.quameria.businessstarter.billing.BillingSubscription
import com.quameria.businessstarter.billing.MobileFeature
import com.quameria.businessstarter.shared.FiscalProfile

/**
 * Each nav* wrapper forwards the caller's state unchanged and only fixes the target destination,
 * so all routing rules stay inside nav.
 */
private fun navFoodCatalog(administrator: Boolean, destination: AppDestination, restricted: MutableState<Boolean>, routeHistory: MutableState<List<AppDestination>>, destinationName: MutableState<String>, venderComposing: MutableState<Boolean>): Unit = nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.FOOD_CATALOG)


private fun navBilling(administrator: Boolean, destination: AppDestination, restricted: MutableState<Boolean>, routeHistory: MutableState<List<AppDestination>>, destinationName: MutableState<String>, venderComposing: MutableState<Boolean>): Unit = nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)


private fun navTeamCreate(administrator: Boolean, destination: AppDestination, restricted: MutableState<Boolean>, routeHistory: MutableState<List<AppDestination>>, destinationName: MutableState<String>, venderComposing: MutableState<Boolean>): Unit = nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.TEAM_CREATE)


private fun navCapacity(administrator: Boolean, destination: AppDestination, restricted: MutableState<Boolean>, routeHistory: MutableState<List<AppDestination>>, destinationName: MutableState<String>, venderComposing: MutableState<Boolean>): Unit = nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.CAPACITY)


/**
 * Whether or not allow passes, done is always called, so the caller gets exactly one Result; a
 * refusal comes back as an IllegalStateException whose message is shown in Spanish.
 */
private fun addMemberIfAllowed(vm: BusinessStarterViewModel, subscription: BillingSubscription, readOnly: Boolean, planPending: MutableState<Boolean>, planAttention: MutableState<Boolean>, blockedFeature: MutableState<MobileFeature?>, input: TeamMemberInput, done: (Result<Unit>) -> Unit) {
    if (allow(subscription, vm, readOnly, planPending, planAttention, blockedFeature)) vm.addWorkspaceMember(input, done)
    else done(Result.failure(IllegalStateException("Primero confirma que tu plan permita registrar usuarios.")))
}


private fun navBranchCreate(administrator: Boolean, destination: AppDestination, restricted: MutableState<Boolean>, routeHistory: MutableState<List<AppDestination>>, destinationName: MutableState<String>, venderComposing: MutableState<Boolean>): Unit = nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BRANCH_CREATE)


private fun navFlowAnalysis(administrator: Boolean, destination: AppDestination, restricted: MutableState<Boolean>, routeHistory: MutableState<List<AppDestination>>, destinationName: MutableState<String>, venderComposing: MutableState<Boolean>): Unit = nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.FLOW_ANALYSIS)


/**
 * Unlike addMemberIfAllowed, a refusal here returns nothing and calls nothing, so the caller gets
 * no signal besides whatever allow does with the states it is given.
 */
private fun formalizeIfAllowed(vm: BusinessStarterViewModel, subscription: BillingSubscription, readOnly: Boolean, planPending: MutableState<Boolean>, planAttention: MutableState<Boolean>, blockedFeature: MutableState<MobileFeature?>, p: FiscalProfile) {
    if (allow(subscription, vm, readOnly, planPending, planAttention, blockedFeature)) vm.formalize(p)
}


private fun navFoodProfile(administrator: Boolean, destination: AppDestination, restricted: MutableState<Boolean>, routeHistory: MutableState<List<AppDestination>>, destinationName: MutableState<String>, venderComposing: MutableState<Boolean>): Unit = nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.FOOD_PROFILE)


@Composable private fun planPendingButton(administrator: Boolean, destination: AppDestination, routeHistory: MutableState<List<AppDestination>>, destinationName: MutableState<String>, vm: BusinessStarterViewModel, planPending: MutableState<Boolean>, restricted: MutableState<Boolean>, venderComposing: MutableState<Boolean>) { Button(onClick = { onPlanPendingClick(vm, planPending, administrator, destination, restricted, routeHistory, destinationName, venderComposing) }) { Text("Revisar suscripción") } }

/**
 * Pending-plan confirmation: the dialog flag is cleared first so it does not stay up over Billing,
 * then billing data is refreshed once Billing is the destination.
 */
private fun onPlanPendingClick(vm: BusinessStarterViewModel, planPending: MutableState<Boolean>, administrator: Boolean, destination: AppDestination, restricted: MutableState<Boolean>, routeHistory: MutableState<List<AppDestination>>, destinationName: MutableState<String>, venderComposing: MutableState<Boolean>) {
    planPending.value = false
    nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)
    vm.billing.refresh()
}

@Composable private fun planPendingDismissButton(planPending: MutableState<Boolean>) { TextButton(onClick = { planPending.value = false }) { Text("Cerrar") } }

/**
 * Same planAttention switch as planAttentionText, so the icon and headline always agree; the icon
 * has no content description.
 */
@Composable private fun planAttentionIcon(planAttention: MutableState<Boolean>) { Icon(if (planAttention.value) Icons.Outlined.LockClock else Icons.Outlined.AutoAwesome, null) }

@Composable private fun planAttentionText(planAttention: MutableState<Boolean>) { Text(if (planAttention.value) "Tu plan necesita atención" else "Hazlo con Impulsa") }

/**
 * planAttention replaces the feature text entirely; otherwise a null feature still yields the
 * generic sentence, starting with a space.
 */
@Composable private fun featureDescriptionText(feature: MobileFeature?, planAttention: MutableState<Boolean>) {
    val s = if (planAttention.value) "Tu información se conserva. Consulta el estado y las funciones disponibles de tu plan." else (feature?.description ?: "") + " Consulta las funciones disponibles en tu plan."
    Text(s)
}

@Composable private fun blockedFeatureButton(administrator: Boolean, destination: AppDestination, routeHistory: MutableState<List<AppDestination>>, destinationName: MutableState<String>, blockedFeature: MutableState<MobileFeature?>, planAttention: MutableState<Boolean>, restricted: MutableState<Boolean>, venderComposing: MutableState<Boolean>) {
    Button(onClick = { onBlockedFeatureClick(blockedFeature, planAttention, administrator, destination, restricted, routeHistory, destinationName, venderComposing) }) { Text("Ver plan") }
}

/**
 * The same dialog serves both a blocked feature and plan attention, so both flags are reset
 * together; clearing only one would leave the dialog open.
 */
private fun onBlockedFeatureClick(blockedFeature: MutableState<MobileFeature?>, planAttention: MutableState<Boolean>, administrator: Boolean, destination: AppDestination, restricted: MutableState<Boolean>, routeHistory: MutableState<List<AppDestination>>, destinationName: MutableState<String>, venderComposing: MutableState<Boolean>) {
    blockedFeature.value = null; planAttention.value = false
    nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)
}

/**
 * Dismiss resets the same two flags as onBlockedFeatureClick, only without navigating.
 */
@Composable private fun blockedFeatureDismissButton(blockedFeature: MutableState<MobileFeature?>, planAttention: MutableState<Boolean>) { TextButton(onClick = { blockedFeature.value = null; planAttention.value = false }) { Text("Cerrar") } }

/**
 * The picker closes on both paths, including when the switch is deferred into switchTarget.
 */
private fun switchBranchTo(vm: BusinessStarterViewModel, showBranchPicker: MutableState<Boolean>, switchTarget: MutableState<String>, target: String) {
    showBranchPicker.value = false
    // With an open sale or order draft, keep the target pending instead of switching right away.
    if (vm.vender.draft("SALE") == null && vm.vender.draft("ORDER") == null) vm.branches.switchBranch(target)
    else switchTarget.value = target
}
