/*
 * Compose screens for mobile purchases. MobilePurchasesScreen lists purchase documents in
 * PurchaseBrowser and opens PurchaseDocumentDetail over the list when one is selected. Its
 * creation flow is driven by `creating`: null shows no flow, "TYPE" shows the type picker, and any
 * chosen type opens that type's form. Detail and form saves call `changed`, which bumps a revision
 * so the browser's refreshKey changes and the list reloads. MobileRetaseosScreen reuses the same
 * browser and detail in cost mode, with creation unavailable.
 */
package com.quameria.businessstarter.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight

import com.quameria.businessstarter.finance.FinanceController
import com.quameria.businessstarter.finance.FinanceState
import com.quameria.businessstarter.food.FoodController
import com.quameria.businessstarter.food.FoodProduct
import com.quameria.businessstarter.food.FoodState

import org.json.JSONObject

@Composable
fun MobilePurchasesScreen(
    products: List<FoodProduct>,
    state: FoodState,
    onSubmit: (String, JSONObject, (Result<String>) -> Unit) -> Unit,
    onPreview: (JSONObject, (Result<JSONObject>) -> Unit) -> Unit,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
    onCostPreview: (JSONObject, (Result<JSONObject>) -> Unit) -> Unit,
    onPlan: () -> Unit,
    finance: FinanceState,
    financeController: FinanceController,
    controller: FoodController? = null,
) {
    // Holds the creation step. rememberSaveable keeps it across recreation, but the revision
    // counter below uses plain remember and restarts at 0.
    var creating by rememberSaveable { mutableStateOf<String?>(null) }
    // Starts as "INVENTORY". The type grid writes this, and "Siguiente" copies it into creating.
    var purchaseType by rememberSaveable { mutableStateOf("INVENTORY") }
    // An empty id means no detail is open. The isNotBlank check below depends on this.
    var selected by rememberSaveable { mutableStateOf("") }
    // Records whether the detail should open on its costs, as passed by the browser's onSelect.
    var detailCosts by rememberSaveable { mutableStateOf(false) }
    var revision by remember { mutableIntStateOf(0) }
    val context = state.inventoryContext
    // A null context or a missing flag gives false, because null == true is false and optBoolean
    // defaults to false.
    val premium = context?.optBoolean("canCosting") == true
    // Creation is offered only when the context grants canPurchase, no submit is running and
    // nothing is pending.
    val enabled = context?.optBoolean("canPurchase") == true && !state.submitting && state.pending == null
    // Bumping the revision changes the browser's refresh key so it reloads.
    val changed: () -> Unit = remember(onRefresh) {
        {
            revision += 1
            onRefresh()
        }
    }
    // Keyed on Unit, so it runs once when the screen enters composition, loading both food and
    // finance data.
    LaunchedEffect(Unit) {
        onRefresh()
        financeController.refresh()
    }
    // Pairing context with revision reloads the list when either a new context arrives or the
    // revision is bumped.
    PurchaseBrowser(
        false,
        refreshKey = context to revision,
        costEnabled = premium,
        controller = controller,
        onCreate = {},
        onSelect = { id, costs ->
            selected = id
            detailCosts = costs
        },
        onOpenPlans = onPlan,
        onCreateType = { creating = "TYPE" },
        createAvailable = enabled,
        createFooter = { FoodNotice(state, onRefresh, onRetry) },
    )
    if (selected.isNotBlank()) {
        PurchaseDocumentDetail(
            id = selected,
            initialCosts = detailCosts,
            state = state,
            controller = controller,
            onSubmit = onSubmit,
            onCostPreview = onCostPreview,
            onRefresh = changed,
            onPlan = onPlan,
            onDismiss = { selected = "" },
        )
    }
    when (creating) {
        "TYPE" -> PurchaseFlowShell(
            title = "Nueva compra",
            step = 1,
            onBack = { creating = null },
            footer = {
                PurchaseNavigation("Cancelar", { creating = null }, "Siguiente", {
                    // For example, "ASSET" opens the fixed-asset modal, and "INVENTORY" opens the
                    // editor without a predefined kind.
                    creating = purchaseType
                })
            },
        ) {
            Text("¿Qué vas a comprar?", color = purchaseInk, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text("Elige el destino de la compra.", color = purchaseMuted, style = MaterialTheme.typography.bodyMedium)
            PurchaseTypeGrid(purchaseType) { purchaseType = it }
        }
        "ASSET" -> MobileInventoryModal("Compra de activo fijo", { creating = null }, finance.submitting) {
            FinanceStatus(finance, financeController)
            // A null finance context means the business options are still loading.
            if (finance.context == null) {
                Text("Consultando las opciones del negocio…")
            } else if (finance.context?.cap("fixedAssets") == true) {
                FixedAssetForm(finance, financeController) {
                    // Closing the flow before calling changed returns the user to a list that is
                    // reloading.
                    creating = null
                    changed()
                }
            } else {
                ImpulsaCard("Tus activos con Impulsa", "Registra equipos y su depreciación en el libro de activos del negocio.", onPlan)
            }
        }
        "OTHER", "SUPPLIES" -> MobilePurchaseEditor(
            products = products,
            editing = null,
            state = state,
            onSubmit = onSubmit,
            onPreviewCosts = onPreview,
            onChanged = changed,
            onOpenPlans = onPlan,
            predefinedKind = creating!!,
            onBack = { creating = null },
        )
        "INVENTORY" -> MobilePurchaseEditor(
            products = products,
            editing = null,
            state = state,
            onSubmit = onSubmit,
            onPreviewCosts = onPreview,
            onChanged = changed,
            onOpenPlans = onPlan,
            onBack = { creating = null },
        )
    }
}

/** The inventory purchases whose acquisition cost can be reappraised; each opens on its costs. */
@Composable
fun MobileRetaseosScreen(
    state: FoodState,
    controller: FoodController,
    onSubmit: (String, JSONObject, (Result<String>) -> Unit) -> Unit,
    onPreview: (JSONObject, (Result<JSONObject>) -> Unit) -> Unit,
    onPurchases: () -> Unit,
    onSuppliers: () -> Unit,
) {
    // An empty id means no detail is open, as in MobilePurchasesScreen.
    var selected by rememberSaveable { mutableStateOf("") }
    var revision by remember { mutableIntStateOf(0) }
    val context = state.inventoryContext
    // Loads once on entry. Only the food controller is refreshed here.
    LaunchedEffect(Unit) { controller.refresh() }
    // Cost actions depend on canRetase. Both onCreate and onOpenPlans lead back to purchases.
    PurchaseBrowser(
        true,
        refreshKey = context to revision,
        costEnabled = context?.optBoolean("canRetase") == true,
        controller = controller,
        onCreate = onPurchases,
        onSelect = { id, _ -> selected = id },
        onOpenPlans = onPurchases,
        onCreateType = {},
        createAvailable = false,
        createFooter = {
            FoodNotice(state, controller::refresh) { controller.retry() }
            TextButton(onSuppliers) { Text("Proveedores") }
        },
    )
    if (selected.isNotBlank()) {
        // The second argument, true, makes every detail open on its costs. Its refresh callback
        // bumps the revision before refreshing, so the browser reloads too.
        PurchaseDocumentDetail(selected, true, state, controller, onSubmit, onPreview, { revision += 1; controller.refresh() }, onPurchases) { selected = "" }
    }
}
