package com.quameria.businessstarter.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Navigation, route history and sale-quote helpers of the main workspace screen,
// plus some of its buttons.

@Composable
fun RestrictedConfirmButton(restricted: MutableState<Boolean>) {   TextButton(onClick = { restricted.value = false }) { Text("Entendido") } }

// Non-administrators are blocked from admin-only destinations; the main tabs start a fresh route history.
fun nav(administrator: Boolean, destination: AppDestination, restricted: MutableState<Boolean>, routeHistory: MutableState<List<String>>, destinationName: MutableState<String>, venderComposing: MutableState<Boolean>, d: AppDestination) {  if (!administrator && d in setOf(AppDestination.FINANCE, AppDestination.CASH, AppDestination.FLOW_ANALYSIS, AppDestination.TEAM, AppDestination.TEAM_CREATE, AppDestination.CAPACITY, AppDestination.BRANCH_CREATE, AppDestination.LEDGER, AppDestination.BILLING, AppDestination.EXPENSES, AppDestination.ASSETS, AppDestination.INTEGRATIONS)) { restricted.value = true; return };  if (d == destination) return;  routeHistory.value = if (d in setOf(AppDestination.TODAY, AppDestination.SALES, AppDestination.PRODUCTS, AppDestination.MORE)) emptyList() else routeHistory.value + destinationName.value;  venderComposing.value = false;  destinationName.value = d.name }

/**
 * Pops the most recent entry into the current destination. On an empty history nothing changes, so
 * back does nothing after a main tab is opened, because those tabs clear the history. Entries are
 * destination names, the same strings nav writes.
 */
fun routeBack(routeHistory: MutableState<List<String>>, destinationName: MutableState<String>) {  if (routeHistory.value.isNotEmpty()) { destinationName.value = routeHistory.value.last(); routeHistory.value = routeHistory.value.dropLast(1) } }

/**
 * SALES is not admin-only, so this never sets restricted. Being a main tab, it clears the route
 * history. If SALES is already current, nav returns early and venderComposing keeps its value.
 */
fun navigateToSales(administrator: Boolean, destination: AppDestination, restricted: MutableState<Boolean>, routeHistory: MutableState<List<String>>, destinationName: MutableState<String>, venderComposing: MutableState<Boolean>) {   nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.SALES) }

/**
 * Uses the values passed in at composition, so administrator and destination must be current when
 * the button is clicked.
 */
@Composable
fun SalesButton(administrator: Boolean, destination: AppDestination, routeHistory: MutableState<List<String>>, destinationName: MutableState<String>, restricted: MutableState<Boolean>, venderComposing: MutableState<Boolean>) {   TextButton(onClick = { navigateToSales(administrator, destination, restricted, routeHistory, destinationName, venderComposing) }) { Text("Vender") } }

/**
 * The dashboard flag is turned off before logout runs.
 */
@Composable
fun ActionButton(vm: BusinessStarterViewModel) {   TextButton(onClick = { vm.setDashboard(false); vm.logout() }) { Text("Acción") } }

// A discounted quote waits for confirmation; the sale is only saved while the same account and workspace are active.
private fun quoteSale(vm: BusinessStarterViewModel, quotedCart: MutableState<JSONObject?>, acceptQuote: MutableState<(() -> Unit)?>, cancelQuote: MutableState<(() -> Unit)?>, payload: JSONObject, food: Boolean, save: (String?) -> Unit, fail: (String) -> Unit) {  val organizationOwner = vm.state.value.account?.id; val organizationWorkspace = vm.state.value.account?.workspace?.id; fun guardedSave(hash: String?) { if (vm.state.value.account?.id == organizationOwner && vm.state.value.account?.workspace?.id == organizationWorkspace) save(hash) else fail("El negocio cambió. Vuelve a consultar el carrito.")  }; vm.finance.quote(payload, food) { result -> result.onSuccess { quote -> if (quote.optLong("discountCents") > 0L) { quotedCart.value = quote; acceptQuote.value = { guardedSave(quote.optString("quoteHash")) }; cancelQuote.value = { fail("Venta sin confirmar. El carrito se conserva.") }  } else guardedSave(null)  }; result.onFailure { fail(it.message ?: "No se pudo consultar el precio del carrito.")  } } }

/**
 * TODAY works like SALES: it is never restricted, it clears the history, and it does nothing when
 * already current.
 */
fun navigateToToday(administrator: Boolean, destination: AppDestination, restricted: MutableState<Boolean>, routeHistory: MutableState<List<String>>, destinationName: MutableState<String>, venderComposing: MutableState<Boolean>) {   nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.TODAY) }
