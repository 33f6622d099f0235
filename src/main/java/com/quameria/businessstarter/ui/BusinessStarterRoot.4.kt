package com.quameria.businessstarter.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Navigation and route history helpers of the main workspace screen,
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
 * TODAY works like SALES: it is never restricted, it clears the history, and it does nothing when
 * already current.
 */
fun navigateToToday(administrator: Boolean, destination: AppDestination, restricted: MutableState<Boolean>, routeHistory: MutableState<List<String>>, destinationName: MutableState<String>, venderComposing: MutableState<Boolean>) {   nav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.TODAY) }
