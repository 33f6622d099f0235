/*
 * Drives the inventory screens end to end under Robolectric. Each test first calls open, which
 * registers and logs in a fresh account, creates a workspace of the given sector, builds a
 * BusinessStarterViewModel over a CloudBusinessRepository bound to it, and waits for a loaded
 * snapshot. Setup writes go through act, which blocks until the view model answers. Screens are
 * composed through show, so they recompose from vm.state. Assertions read both the snapshot and
 * the rows recorded in Cloud.workspaces for that workspace, so each check ties the UI to the
 * server side. open must run before any helper that touches vm or workspace, because both are
 * lateinit.
 */
package com.quameria.businessstarter.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ActivityResults
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.test.core.app.ApplicationProvider
import cloudstandin.Cloud
import cloudstandin.StandIn
import cloudstandin.operations
import com.quameria.businessstarter.auth.QuameRiaAccountStore
import com.quameria.businessstarter.auth.RegistrationInput
import com.quameria.businessstarter.data.AppSnapshot
import com.quameria.businessstarter.data.BusinessSetupInput
import com.quameria.businessstarter.data.SqliteBusinessRepository
import com.quameria.businessstarter.food.MemoryFoodPendingStore
import com.quameria.businessstarter.inventory.AdjustmentReason
import com.quameria.businessstarter.inventory.CatalogDraft
import com.quameria.businessstarter.inventory.CommercialDetails
import com.quameria.businessstarter.inventory.InventoryAction
import com.quameria.businessstarter.inventory.QuickAdjustment
import com.quameria.businessstarter.shared.BusinessProfileAnswers
import com.quameria.businessstarter.shared.BusinessSector
import com.quameria.businessstarter.shared.FormalStatus
import com.quameria.businessstarter.shared.ItemType
import com.quameria.businessstarter.sync.CloudBusinessRepository
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The inventory screens over the real view model (cloud repository + coordinator) against the stand-in; writes go
// through vm.inventoryAction as the root hands them on (its complete maps a null id to "").
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class InventoryScreensRobolectricTest {
    /**
     * Robolectric's application context. Every composed screen gets it as LocalContext, and the
     * file paths build on its cacheDir.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Set by open. Reading it before open throws UninitializedPropertyAccessException.
     */
    private lateinit var vm: BusinessStarterViewModel
    /**
     * Id of the workspace that open created. server() and the Cloud.workspaces lookups use it as
     * their key.
     */
    private lateinit var workspace: String

    /**
     * Blocks the test thread with runBlocking until the account, the workspace and the first load
     * exist, so a test body can assume a loaded snapshot.
     */
    private fun open(sector: BusinessSector) = runBlocking {
        StandIn.start()
        val store = QuameRiaAccountStore(app)
        // nanoTime keeps each registered email unique within the one cloud that StandIn.start()
        // runs.
        val email = "inv${System.nanoTime()}@example.com"
        // Takes the first department from geo() and, below, its first district. An empty list
        // would make first() throw.
        val department = store.geo().first()
        store.register(RegistrationInput("Ana", "", "López", "", email, "Clave#2024", department.code, department.districts.first().code))
        store.login(email, "Clave#2024")
        workspace = store.createWorkspace(BusinessSetupInput("Negocio Ana", FormalStatus.INFORMAL, sector, BusinessProfileAnswers(), null)).workspace!!.id
        // The repository is bound to the new workspace before the view model is built on it.
        val repository = CloudBusinessRepository(app, SqliteBusinessRepository(app), store).apply { bindWorkspace(workspace) }
        vm = BusinessStarterViewModel(repository, store, MemoryFoodPendingStore())
        // Without this wait, the first actions could meet a snapshot with no organization or with
        // inventory access not yet loaded.
        until { vm.state.value.snapshot.organization != null && vm.state.value.snapshot.inventoryAccess.loaded }
    }

    /**
     * Polls check every 50 ms on the calling thread. After 20 seconds it fails with "timed out".
     */
    private fun until(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!check()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(50) }
    }

    /**
     * One adapter serves every screen here and act alike, so setup writes and UI writes take the
     * same path. Failures pass through unchanged.
     */
    private val onInventory: (InventoryAction, (Result<String>) -> Unit) -> Unit = { action, done -> vm.inventoryAction(action) { done(it.map { id -> id.orEmpty() }) } }

    /** Runs an action through the view model and waits for its answer. */
    private fun act(action: InventoryAction): String {
        // The answer can come on another thread. The latch makes await return only after result
        // has been set.
        val latch = CountDownLatch(1); var result: Result<String>? = null
        onInventory(action) { result = it; latch.countDown() }
        // Fails the test if no answer arrives within 20 seconds.
        assertTrue(latch.await(20, TimeUnit.SECONDS))
        // getOrThrow rethrows the action's failure. On success it returns the id, or "" when the
        // view model gave none.
        return result!!.getOrThrow()
    }

    /**
     * single fails when no item, or more than one, has the name, so each test keeps item names
     * unique.
     */
    private fun item(name: String) = vm.state.value.snapshot.items.single { it.name == name }
    /**
     * The server's items row for id, taken from the workspace's recorded operations. It fails
     * unless exactly one row matches.
     */
    private fun server(id: String) = operations(Cloud.workspaces.getValue(workspace)).rows("items").single { it.getString("id") == id }
    /**
     * A draft with unit "unidad", 0 as the fourth argument, family "General" and a fixed
     * classification id. Only the name, type and barcode vary between calls.
     */
    private fun draft(name: String, type: ItemType, barcode: String = "") =
        CatalogDraft(name, type, "unidad", 0, CommercialDetails(family = "General", classificationId = "GEN-GEN-GEN", barcode = barcode))

    /**
     * Collecting vm.state makes the content recompose after each write updates the snapshot.
     * LocalContext is overridden with app, so screens resolve files and resources against it.
     */
    private fun ComposeUiTest.show(content: @androidx.compose.runtime.Composable (AppSnapshot) -> Unit) = setContent {
        val state by vm.state.collectAsState()
        CompositionLocalProvider(LocalContext provides app) { content(state.snapshot) }
    }

    /**
     * index counts every node described "Elegir" from 0, so it depends on the screen's layout.
     * Scrolling first lets a picker below the fold be clicked.
     */
    private fun ComposeUiTest.choose(index: Int, option: String) {
        onAllNodesWithContentDescription("Elegir")[index].performScrollTo().performClick()
        // A menu entry: clickable text that is not a field's value.
        onNode(hasClickAction() and SemanticsMatcher("menu entry $option") { node ->
            !node.config.contains(SemanticsProperties.EditableText) && node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { it.text == option }
        }).performClick()
        // Waits until the popup has closed, so the next query cannot match nodes of the dismissed
        // menu.
        waitUntil { onAllNodes(isPopup()).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * The catalog screen, with its writes routed through onInventory, true for its boolean
     * argument and no-op callbacks.
     */
    private fun ComposeUiTest.catalog() = show { InventoryScreen(it, onInventory, true, {}, null) { _, _ -> } }

    @Test
    fun catalogItemIsCreatedFoundInTheListAndItsPriceEdited() = runComposeUiTest {
        open(BusinessSector.SERVICES)
        catalog()
        onNodeWithText("Agregar artículo").performClick()
        onNodeWithText("Nombre del artículo *").performTextInput("Corte de cabello")
        onNodeWithText("Precio de venta USD").performTextClearance()
        onNodeWithText("Precio de venta USD").performTextInput("5.00")
        // Sets "General" in the pickers at positions 3 through 6, four pickers in all.
        for (level in 3..6) choose(level, "General")
        onNodeWithText("Crear artículo sin existencias").performClick()
        // The item must be in the snapshot with a serverVersion of at least 0 before its server
        // row is read.
        waitUntil(timeoutMillis = 20_000) { vm.state.value.snapshot.items.any { it.name == "Corte de cabello" && it.details.serverVersion >= 0 } }
        // Listed, and opened in its window by the save.
        assertEquals(2, onAllNodes(hasText("Corte de cabello")).fetchSemanticsNodes().size)
        assertEquals(500L, server(item("Corte de cabello").id).getLong("sale_price_cents"))

        onNodeWithText("Editar").performClick()
        onNodeWithText("Precio de venta USD").performTextClearance()
        onNodeWithText("Precio de venta USD").performTextInput("7.50")
        onNodeWithText("Guardar cambios").performClick()
        // Waits on the snapshot first, then checks that the server row holds the same 750.
        waitUntil(timeoutMillis = 20_000) { item("Corte de cabello").salePriceCents == 750L }
        assertEquals(750L, server(item("Corte de cabello").id).getLong("sale_price_cents"))
    }

    @Test
    fun stockIsAdjustedWithItsReasonAfterAnOverdrawnOutputIsRefusedThenTheItemIsDeactivated() = runComposeUiTest {
        open(BusinessSector.RETAIL)
        act(InventoryAction.Create(draft("Jabón", ItemType.MERCHANDISE)))
        catalog()
        onNodeWithText("Jabón").performClick()
        onNodeWithText("Ajustar").performClick()
        onNodeWithText("Cantidad (unidad)").performTextInput("3")
        onNodeWithText("Confirmar ajuste").performClick()
        onNodeWithText("Disponible: 0. Reduce la cantidad o revisa las reservas.").assertExists()
        choose(1, "Entrada")
        choose(2, AdjustmentReason.entries.last().label)
        onNodeWithText("Observación *").performTextInput("Donación recibida")
        onNodeWithText("Confirmar ajuste").performClick()
        waitUntil(timeoutMillis = 20_000) { item("Jabón").stockMicro == 3_000L }
        // single proves exactly one movement exists for the item: the refused output recorded
        // none. The entry is stored with reason ADJUSTMENT whichever reason was chosen.
        val movement = operations(Cloud.workspaces.getValue(workspace)).rows("inventory_movements").single { it.getString("item_id") == item("Jabón").id }
        assertEquals("ADJUSTMENT", movement.getString("reason"))

        onNodeWithText("Desactivar").performClick()
        onNodeWithText("Motivo *").performTextInput("Ya no se vende")
        onNodeWithText("Confirmar desactivación").performClick()
        // A deactivated item leaves the snapshot's items, but its server row stays, with active =
        // 0.
        waitUntil(timeoutMillis = 20_000) { vm.state.value.snapshot.items.none { it.name == "Jabón" } }
        assertEquals(0, operations(Cloud.workspaces.getValue(workspace)).rows("items").single { it.getString("name") == "Jabón" }.getInt("active"))
    }

    @Test
    fun barcodeTypedByHandOpensTheItemSheetAndItsKardex() = runComposeUiTest {
        open(BusinessSector.RETAIL)
        // The plan code is written straight onto the cloud's workspace object, so no request is
        // made.
        Cloud.workspaces.getValue(workspace).planCode = "IMPULSA"
        val id = act(InventoryAction.Create(draft("Cuaderno", ItemType.MERCHANDISE, "4006381333931")))
        // 12_000 with true raises the stock by 12 units, which the screens show as "12 unidad".
        act(InventoryAction.Adjust(QuickAdjustment(id, true, 12_000, AdjustmentReason.DIFFERENCE, "Conteo inicial")))
        // The browse screen gets the food state as read at composition, the food model, and a
        // lambda that forwards submissions to vm.food.submit.
        show { InventoryBrowseScreen(vm.food.state.value, it, vm.food, { k, p, d -> vm.food.submit(k, p, d) }, onInventory, {}, {}, null) }
        onNodeWithText("Escanear código").performClick()
        onNodeWithText("Escribir código manualmente").performTextInput("4006381333931")
        onNodeWithText("Usar código").performClick()
        waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText("Stock actual")).fetchSemanticsNodes().isNotEmpty() }
        // Exactly three nodes on the sheet show "12 unidad".
        assertEquals(3, onAllNodes(hasText("12 unidad")).fetchSemanticsNodes().size)
        onNodeWithText("Ver ficha Kardex").performClick()
        // Once the Kardex has loaded, at least two nodes show the +12 entry.
        waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText("+12 unidad")).fetchSemanticsNodes().size >= 2 }
        onNodeWithText("Kardex completo").assertExists()
    }

    @Test
    fun kardexIsExportedAsExcelAndPdf() = runComposeUiTest {
        open(BusinessSector.RETAIL)
        Cloud.workspaces.getValue(workspace).planCode = "IMPULSA"
        val id = act(InventoryAction.Create(draft("Cuaderno", ItemType.MERCHANDISE)))
        act(InventoryAction.Adjust(QuickAdjustment(id, true, 12_000, AdjustmentReason.DIFFERENCE, "Conteo inicial")))
        show { InventoryBrowseScreen(vm.food.state.value, it, vm.food, { k, p, d -> vm.food.submit(k, p, d) }, onInventory, {}, {}, null) }
        onNodeWithText("Cuaderno").performClick()
        onNodeWithText("Ver ficha Kardex").performClick()
        waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText("+12 unidad")).fetchSemanticsNodes().size >= 2 }
        // The share hands on the file the stand-in answered, under its own name.
        val exports = File(app.cacheDir, "finance_exports")
        onNodeWithText("Excel").performClick()
        waitUntil(timeoutMillis = 20_000) { File(exports, "kardex.xlsx").isFile }
        onNodeWithText("PDF").performClick()
        waitUntil(timeoutMillis = 20_000) { File(exports, "kardex.pdf").isFile }
        // An xlsx file is a zip of XML parts. All entries are joined as text, so the reason is
        // found whichever part holds it.
        val book = java.util.zip.ZipFile(File(exports, "kardex.xlsx")).use { zip -> zip.entries().toList().joinToString { e -> zip.getInputStream(e).readBytes().decodeToString() } }
        assertTrue(book.contains("ADJUSTMENT"))
        // PDFBox extracts the PDF's text for the same check.
        val report = org.apache.pdfbox.Loader.loadPDF(File(exports, "kardex.pdf")).use { org.apache.pdfbox.text.PDFTextStripper().getText(it) }
        assertTrue(report.contains("ADJUSTMENT"))
        // Its date reads as a date, not as epoch milliseconds.
        assertTrue(Regex("""\d{2}/\d{2}/\d{4} \d{2}:\d{2}""").containsMatchIn(report) && !Regex("""\d{13}""").containsMatchIn(report))
    }

    @Test
    fun photoChosenFromAFileIsUploadedWithTheItem() = runComposeUiTest {
        open(BusinessSector.RETAIL)
        act(InventoryAction.Create(draft("Taza", ItemType.MERCHANDISE)))
        // An 8 by 8 PNG written to cacheDir serves as the picked file.
        val picture = File(app.cacheDir, "taza.png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        catalog()
        onNodeWithText("Taza").performClick()
        onNodeWithText("Editar").performClick()
        onNodeWithText("Seleccionar desde archivos").performClick()
        // Answers the picker that the click launched with RESULT_OK and the file's Uri, run on the
        // UI thread once it is idle.
        runOnIdle { ActivityResults.deliver(Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture))) }
        // Clicking Guardar cambios while it is disabled would do nothing, so the test waits for it
        // to be enabled.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Guardar cambios") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Guardar cambios").performClick()
        // A notice in the snapshot marks the save as answered before the sync runs.
        waitUntil(timeoutMillis = 20_000) { vm.state.value.snapshot.inventoryNotices.isNotEmpty() }
        // The upload is the sync worker's next pass (the edit queued it).
        runBlocking { (vm.repository as CloudBusinessRepository).synchronize() }
        waitUntil(timeoutMillis = 20_000) {
            // The item's inventory entry on the server must list exactly one image.
            operations(Cloud.workspaces.getValue(workspace)).inventory[item("Taza").id]?.getJSONArray("images")?.length() == 1
        }
        assertTrue(File(item("Taza").details.photoPath).isFile)
    }

    @Test
    fun inventoryIsExportedAsPdfCsvAndExcel() = runComposeUiTest {
        open(BusinessSector.RETAIL)
        act(InventoryAction.Create(draft("Lápiz", ItemType.MERCHANDISE)))
        catalog()
        // Pairs each menu label with the file name that the picker's answer points at.
        for ((format, name) in listOf("PDF · reporte" to "inventario.pdf", "Excel · inventario y Kardex" to "inventario.xlsx", "CSV · datos para importar" to "inventario.csv")) {
            onNodeWithText("Exportar").performClick()
            // On the export sheet, the picker at position 1 holds the format choice.
            choose(1, format)
            onNodeWithText("Elegir dónde guardar").performClick()
            val file = File(app.cacheDir, name)
            // Delivers the file's Uri as the save location.
            runOnIdle { ActivityResults.deliver(Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Archivo guardado.")).fetchSemanticsNodes().isNotEmpty() }
            // Closes the topmost sheet, so the next round starts again from the catalog.
            onAllNodesWithContentDescription("Cerrar").onLast().performClick()
        }
        val report = org.apache.pdfbox.Loader.loadPDF(File(app.cacheDir, "inventario.pdf")).use { org.apache.pdfbox.text.PDFTextStripper().getText(it) }
        assertTrue(report.contains("Lápiz"))
        // Reads the first worksheet's XML, where the name appears as an inline text element.
        val sheet = java.util.zip.ZipFile(File(app.cacheDir, "inventario.xlsx")).use { zip -> zip.getInputStream(zip.getEntry("xl/worksheets/sheet1.xml")).readBytes().decodeToString() }
        assertTrue(sheet.contains("<t>Lápiz</t>"))
        // The first line is the header and the second is the item's row.
        val csv = File(app.cacheDir, "inventario.csv").readText().lines()
        assertTrue(csv[0].contains("Código,Artículo"))
        assertTrue(csv[1].contains("Lápiz"))
    }

    @Test
    fun batchIsProducedFromItsRecipe() = runComposeUiTest {
        open(BusinessSector.LIGHT_PRODUCTION)
        val flour = act(InventoryAction.Create(draft("Harina", ItemType.INPUT)))
        act(InventoryAction.Create(draft("Pan", ItemType.PRODUCED)))
        act(InventoryAction.Adjust(QuickAdjustment(flour, true, 10_000, AdjustmentReason.DIFFERENCE, "Compra")))
        show { ProductionWorkspace(it, onInventory) }
        onNodeWithText("Receta").performClick()
        // 0.5 typed as the quantity must be stored as quantityMicroPerUnit 500.
        onNodeWithText("Cantidad").performTextInput("0.5")
        onNodeWithText("Guardar receta").performClick()
        waitUntil(timeoutMillis = 20_000) { vm.state.value.snapshot.recipes.any { it.quantityMicroPerUnit == 500L } }
        onNodeWithText("Producir lote").performClick()
        onNodeWithText("Cantidad planificada (unidad)").performTextInput("4")
        onNodeWithText("Salida buena (unidad)").performTextInput("4")
        // Without a batch reference, the first submit is refused with a message.
        onNodeWithText("Registrar lote").performClick()
        onNodeWithText("Escribe la referencia del lote.").assertExists()
        onNodeWithText("Referencia del lote *").performTextInput("L-1")
        onNodeWithText("Registrar lote").performClick()
        waitUntil(timeoutMillis = 20_000) { item("Pan").stockMicro == 4_000L }
        // server(flour) reads the input's stock as the server holds it, not as the snapshot shows
        // it.
        assertEquals(8_000L, server(flour).getLong("stock_micro"))
    }
}
