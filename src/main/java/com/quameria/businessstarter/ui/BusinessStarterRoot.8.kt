package com.quameria.businessstarter.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.quameria.businessstarter.data.ItemRecord
import com.quameria.businessstarter.food.FoodState

/**
 * Forwards to mainWorkspaceNav with BILLING as the target. The four MutableState holders are
 * passed as holders rather than their values, so mainWorkspaceNav can read and assign them
 * directly. administrator and destination are plain values, fixed at the moment of the call. The
 * arguments are positional and must stay in mainWorkspaceNav's parameter order.
 */
private fun navigateToBilling(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<AppDestination?>,
    routeHistory: MutableState<List<AppDestination>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<String>,
) {
    mainWorkspaceNav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)
}
/**
 * Forwards to mainWorkspaceNav with MORE as the target. The argument order is the same as in
 * navigateToBilling.
 */
private fun navigateToMore(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<AppDestination?>,
    routeHistory: MutableState<List<AppDestination>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<String>,
) {
    mainWorkspaceNav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.MORE)
}
/**
 * Identical to navigateToBilling. The numbered BILLING variants differ only in name, so a change
 * to one leaves the others as they are.
 */
private fun navigateToBilling2(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<AppDestination?>,
    routeHistory: MutableState<List<AppDestination>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<String>,
) {
    mainWorkspaceNav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)
}
private fun navigateToBilling3(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<AppDestination?>,
    routeHistory: MutableState<List<AppDestination>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<String>,
) {
    mainWorkspaceNav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)
}
private fun navigateToBilling4(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<AppDestination?>,
    routeHistory: MutableState<List<AppDestination>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<String>,
) {
    mainWorkspaceNav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)
}
/**
 * Forwards to mainWorkspaceNav with SALES_HISTORY as the target.
 */
private fun navigateToSalesHistory(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<AppDestination?>,
    routeHistory: MutableState<List<AppDestination>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<String>,
) {
    mainWorkspaceNav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.SALES_HISTORY)
}
/**
 * isFood is read on every call, so the target is FOOD_CATALOG or PRODUCTS according to the flag
 * passed at that moment. The flag is not fixed when a caller builds a lambda around this function.
 */
private fun navigateToFoodCatalogOrProducts(
    isFood: Boolean,
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<AppDestination?>,
    routeHistory: MutableState<List<AppDestination>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<String>,
) {
    mainWorkspaceNav(
        administrator, destination, restricted, routeHistory, destinationName, venderComposing,
        if (isFood) AppDestination.FOOD_CATALOG else AppDestination.PRODUCTS,
    )
}
private fun navigateToBilling5(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<AppDestination?>,
    routeHistory: MutableState<List<AppDestination>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<String>,
) {
    mainWorkspaceNav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)
}
/**
 * Returns the holder's current value. When this is read inside a composable, a later write
 * recomposes that reader.
 */
private fun readCatalog(catalog: MutableState<Boolean>): Boolean = catalog.value
/**
 * Writing the holder's value triggers recomposition of its readers. Writing the same Boolean again
 * changes nothing that Compose would observe.
 */
private fun writeCatalog(catalog: MutableState<Boolean>, value: Boolean) { catalog.value = value }
private fun navigateToBilling6(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<AppDestination?>,
    routeHistory: MutableState<List<AppDestination>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<String>,
) {
    mainWorkspaceNav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)
}
/**
 * Forwards to mainWorkspaceNav with FOOD_RECIPES as the target.
 */
private fun navigateToFoodRecipes(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<AppDestination?>,
    routeHistory: MutableState<List<AppDestination>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<String>,
) {
    mainWorkspaceNav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.FOOD_RECIPES)
}
private fun navigateToBilling7(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<AppDestination?>,
    routeHistory: MutableState<List<AppDestination>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<String>,
) {
    mainWorkspaceNav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)
}
/** Purchase editor for [item]; its billing link goes through the workspace navigation. */
@Composable
private fun showPurchaseEditor(
    state: BusinessStarterUiState,
    foodSubmit: Function3<String, Int, Pair<String, ItemDraft>, Unit>,
    vm: BusinessStarterViewModel,
    administrator: Boolean,
    destination: AppDestination,
    routeHistory: MutableState<List<AppDestination>>,
    destinationName: MutableState<String>,
    foodState: State<FoodState>,
    restricted: MutableState<AppDestination?>,
    venderComposing: MutableState<String>,
    item: ItemRecord,
    dismiss: () -> Unit,
) {
    // Arguments are positional, so their order must match MobilePurchaseEditor's parameters:
    // products, item id, food value, submit, create, refresh, billing link, dismiss. The billing
    // lambda captures administrator and destination as they were in this composition. It still
    // hands over the holders themselves, so it sees their values at click time.
    MobilePurchaseEditor(
        purchaseProducts(state.snapshot),
        item.id,
        mainWorkspaceLambda62(foodState),
        foodSubmit,
        vm.food::previewPurchase,
        vm.food::refresh,
        { mainWorkspaceNav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING) },
        dismiss,
    )
}
/**
 * Identical to navigateToBilling. It passes the same six arguments and the BILLING target.
 */
private fun navigateToBilling8(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<AppDestination?>,
    routeHistory: MutableState<List<AppDestination>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<String>,
) {
    mainWorkspaceNav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)
}
/**
 * Forwards to mainWorkspaceNav with FLOW_ANALYSIS as the target.
 */
private fun navigateToFlowAnalysis(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<AppDestination?>,
    routeHistory: MutableState<List<AppDestination>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<String>,
) {
    mainWorkspaceNav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.FLOW_ANALYSIS)
}
/**
 * Same pattern as navigateToFoodCatalogOrProducts. isFood selects FOOD_PROFILE, and false selects
 * SETTINGS.
 */
private fun navigateToFoodProfileOrSettings(
    isFood: Boolean,
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<AppDestination?>,
    routeHistory: MutableState<List<AppDestination>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<String>,
) {
    mainWorkspaceNav(
        administrator, destination, restricted, routeHistory, destinationName, venderComposing,
        if (isFood) AppDestination.FOOD_PROFILE else AppDestination.SETTINGS,
    )
}
/**
 * Order matters here. mainWorkspaceLambda79 runs with the new text first, and vm.food.refresh() is
 * requested only after it returns.
 */
private fun updateManualCostAndRefresh(
    vm: BusinessStarterViewModel,
    manualCostItem: MutableState<String>,
    it: String,
) {
    mainWorkspaceLambda79(manualCostItem, it)
    vm.food.refresh()
}
private fun navigateToBilling9(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<AppDestination?>,
    routeHistory: MutableState<List<AppDestination>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<String>,
) {
    mainWorkspaceNav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)
}
/**
 * Forwards to mainWorkspaceNav with HELP as the target.
 */
private fun navigateToHelp(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<AppDestination?>,
    routeHistory: MutableState<List<AppDestination>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<String>,
) {
    mainWorkspaceNav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.HELP)
}
/**
 * Same body as updateManualCostAndRefresh, with the same ordering rule.
 */
private fun updateManualCostAndRefresh2(
    vm: BusinessStarterViewModel,
    manualCostItem: MutableState<String>,
    it: String,
) {
    mainWorkspaceLambda79(manualCostItem, it)
    vm.food.refresh()
}
private fun navigateToBilling10(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<AppDestination?>,
    routeHistory: MutableState<List<AppDestination>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<String>,
) {
    mainWorkspaceNav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)
}
/**
 * Identical to navigateToHelp.
 */
private fun navigateToHelp2(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<AppDestination?>,
    routeHistory: MutableState<List<AppDestination>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<String>,
) {
    mainWorkspaceNav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.HELP)
}
private fun navigateToBilling11(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<AppDestination?>,
    routeHistory: MutableState<List<AppDestination>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<String>,
) {
    mainWorkspaceNav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)
}
private fun navigateToBilling12(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<AppDestination?>,
    routeHistory: MutableState<List<AppDestination>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<String>,
) {
    mainWorkspaceNav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)
}
private fun navigateToBilling13(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<AppDestination?>,
    routeHistory: MutableState<List<AppDestination>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<String>,
) {
    mainWorkspaceNav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)
}
/**
 * Identical to navigateToMore.
 */
private fun navigateToMore2(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<AppDestination?>,
    routeHistory: MutableState<List<AppDestination>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<String>,
) {
    mainWorkspaceNav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.MORE)
}
private fun navigateToBilling14(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<AppDestination?>,
    routeHistory: MutableState<List<AppDestination>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<String>,
) {
    mainWorkspaceNav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)
}
/**
 * Identical to navigateToFoodRecipes.
 */
private fun navigateToFoodRecipes2(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<AppDestination?>,
    routeHistory: MutableState<List<AppDestination>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<String>,
) {
    mainWorkspaceNav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.FOOD_RECIPES)
}
private fun navigateToBilling15(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<AppDestination?>,
    routeHistory: MutableState<List<AppDestination>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<String>,
) {
    mainWorkspaceNav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)
}
/**
 * Forwards to mainWorkspaceNav with PRODUCTS as the target, whatever the food mode.
 * navigateToFoodCatalogOrProducts is the variant that chooses between the two.
 */
private fun navigateToProducts(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<AppDestination?>,
    routeHistory: MutableState<List<AppDestination>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<String>,
) {
    mainWorkspaceNav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.PRODUCTS)
}
private fun navigateToBilling16(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<AppDestination?>,
    routeHistory: MutableState<List<AppDestination>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<String>,
) {
    mainWorkspaceNav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.BILLING)
}
/**
 * Identical to navigateToMore.
 */
private fun navigateToMore3(
    administrator: Boolean,
    destination: AppDestination,
    restricted: MutableState<AppDestination?>,
    routeHistory: MutableState<List<AppDestination>>,
    destinationName: MutableState<String>,
    venderComposing: MutableState<String>,
) {
    mainWorkspaceNav(administrator, destination, restricted, routeHistory, destinationName, venderComposing, AppDestination.MORE)
}
