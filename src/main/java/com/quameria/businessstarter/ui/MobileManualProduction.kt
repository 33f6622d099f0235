/*
 * A Compose form that records finished units already prepared, and in review mode sends them for
 * approval. The user picks a finished product, a quantity, a warehouse, a list of consumed
 * ingredients, a reference text and a confirmation. All form values live as saveable strings, and
 * the ingredient list is kept as serialized JSON array text. On submit the values are checked and
 * turned into a JSON payload, which goes to the caller's onSubmit with an action name.
 * ProductionCatalogPicker lists the catalog and marks which items can be picked, and
 * ProductionStep draws the numbered section headers.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.FactCheck
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quameria.businessstarter.food.FoodContext
import com.quameria.businessstarter.food.FoodProduct
import com.quameria.businessstarter.food.FoodQuantity
import com.quameria.businessstarter.food.FoodStockMode

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the production form. onSubmit receives the action name, the payload and a callback that
 * must be called with the result: success closes the form through onDismiss, and failure shows the
 * message. review switches the action name, adds physical-unit fields and also allows
 * BATCH_FINISHED products.
 */
@Composable
fun FoodManualProduction(
  ctx: FoodContext,
  onSubmit: (String, JSONObject, (Result<String>) -> Unit) -> Unit,
  review: Boolean = false,
  onDismiss: () -> Unit
) {
  var product by rememberSaveable { mutableStateOf("") }
  var quantity by rememberSaveable { mutableStateOf("") }
  // Defaults to the first warehouse's id, or to an empty string when there are no warehouses,
  // which blocks submit until one is chosen.
  var warehouse by rememberSaveable { mutableStateOf(ctx.warehouses.firstOrNull()?.id.orEmpty()) }
  var ingredient by rememberSaveable { mutableStateOf("") }
  var used by rememberSaveable { mutableStateOf("") }
  // JSON object text edited by FoodProductionTrackingEditor; it goes back to "{}" whenever the
  // product changes.
  var trackingDraft by rememberSaveable { mutableStateOf("{}") }
  var physicalUnit by rememberSaveable { mutableStateOf("") }
  var inputFactor by rememberSaveable { mutableStateOf("") }
  var outputFactor by rememberSaveable { mutableStateOf("") }
  var waste by rememberSaveable { mutableStateOf("0") }
  var reason by rememberSaveable { mutableStateOf("") }
  var confirmed by rememberSaveable { mutableStateOf(false) }
  // The ingredient rows are held as JSON array text so rememberSaveable can keep them. Each edit
  // parses this text, changes the copy and writes the string back.
  var components by rememberSaveable { mutableStateOf("[]") }
  // busy and error use plain remember, so they are not restored after the activity is recreated.
  var busy by remember { mutableStateOf(false) }
  var error by remember { mutableStateOf<String?>(null) }

  // Active FINISHED or PREPARATION items, sorted by name without regard to case; the picker shows
  // all of them, selectable or not.
  val catalog = ctx.products
    .filter { it.active && it.nature in setOf("FINISHED", "PREPARATION") }
    .sortedBy { it.name.lowercase() }
  // The products that can be selected: MANUAL_FINISHED always, and BATCH_FINISHED only in review
  // mode.
  val outputs = catalog.filter {
    it.mode == FoodStockMode.MANUAL_FINISHED ||
      (review && it.mode == FoodStockMode.BATCH_FINISHED)
  }
  // Ingredient choices leave out the current product, and they are not filtered by active. Rows
  // added before a product was chosen can still contain it, which is why submit checks again.
  val inputs = ctx.products.filter { it.nature in setOf("INGREDIENT", "PREPARATION") && it.id != product }
  val title = if (review) "Producción para aprobación" else "Preparación manual"

  // All validation runs inside runCatching. Any failed require, kotlin.error or exception thrown
  // while building the payload becomes the shown error, and then onSubmit is not called.
  fun submit() {
    runCatching {
      require(product.isNotBlank() && warehouse.isNotBlank() && reason.isNotBlank() &&
        JSONArray(components).length() > 0 && confirmed) {
        "Completa el producto, la bodega, los ingredientes, la referencia y la confirmación."
      }
      // The product must also be in outputs. This rejects a selection whose stock mode is not
      // accepted in the current mode.
      val selectedProduct = outputs.firstOrNull { it.id == product }
        ?: kotlin.error("Elige un producto con control de existencias compatible.")
      val rows = JSONArray(components)
      // Example: with product "p1", a component row whose itemId is "p1" (added before p1 was
      // picked) stops submission.
      require((0 until rows.length()).none { rows.getJSONObject(it).optString("itemId") == product }) {
        "Quita el producto terminado de la lista de ingredientes."
      }
      // components is parsed again here, so the payload holds a new array rather than the one used
      // for validation. The reason field is always sent.
      val payload = JSONObject()
        .put("productItemId", product)
        .put("warehouseId", warehouse)
        .put("goodQuantity", FoodQuantity.decimal(quantity))
        .put("components", JSONArray(components))
        .put("reason", reason)
        .put("alreadyPrepared", true)
        .put("outputTracking", FoodProductionTracking.payload(selectedProduct, quantity, trackingDraft))
      // Review mode also requires a physical unit, and it sends the reason a second time under
      // "evidence".
      if (review) {
        require(physicalUnit.isNotBlank()) { "Indica la unidad física común." }
        payload.put("physicalUnit", physicalUnit)
          .put("outputFactor", FoodQuantity.decimal(outputFactor))
          .put("evidence", reason)
      }
      // busy is set only after the payload is built, so a validation failure leaves the form
      // enabled.
      busy = true
      error = null
      // The callback is responsible for clearing busy. If onSubmit never calls it, the form stays
      // disabled.
      onSubmit(if (review) "inventory.production.create" else "food.production.record", payload) { result ->
        busy = false
        result.onSuccess { onDismiss() }.onFailure { error = it.message }
      }
    }.onFailure { error = it.message }
  }

  // The footer button calls submit, and its label depends on review.
  MobileInventoryModal(title, onDismiss, busy, {
    InventorySaveFooter(
      if (review) "Enviar a aprobación" else "Confirmar preparación",
      busy,
      error
    ) { submit() }
  }) {
    ProductionStep(
      1,
      "Producto terminado",
      "Selecciona un artículo creado en tu catálogo. Solo los modos compatibles permiten registrarlo."
    )
    FoodMessage(
      "Conserva lo que queda sin vender",
      "Registra las unidades preparadas y sus ingredientes reales antes del conteo. Su costo permanecerá en inventario hasta venderlas; este registro no mueve dinero.",
      Icons.Outlined.Inventory2
    )
    // Picking or clearing a product resets trackingDraft, so tracking data from another product is
    // never sent.
    ProductionCatalogPicker(
      catalog = catalog,
      eligible = outputs,
      selected = product,
      onPick = {
        product = it
        trackingDraft = "{}"
      }
    )
    // This shows even when the catalog is not empty, because items that cannot be selected are
    // still listed, locked, in the picker.
    if (outputs.isEmpty()) {
      Text(
        text = "No hay productos con el tipo de control requerido. Configura entradas manuales en tu catálogo y vuelve a intentarlo.",
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodySmall
      )
    }
    ProductionStep(
      2,
      "Cantidad y ubicación",
      "Registra solo lo que ya fue preparado y sigue sin vender."
    )
    FoodDecimal("Unidades preparadas sin vender", quantity, { quantity = it })
    if (review) {
      LabeledTextField("Unidad física común (g, lb, ml…)", physicalUnit, { physicalUnit = it })
      FoodDecimal("Equivalencia por unidad terminada", outputFactor, { outputFactor = it })
      FoodMessage(
        "Cantidades comprobables",
        "Indica cuánto representa cada ingrediente y cada unidad terminada en la misma unidad física. El resultado y la merma normal deben explicar el total; otra persona revisará el lote antes de registrar existencias.",
        Icons.Outlined.FactCheck
      )
    }
    // The editor gets null when no valid output is selected.
    FoodProductionTrackingEditor(
      outputs.firstOrNull { it.id == product },
      quantity,
      trackingDraft,
      { trackingDraft = it }
    )
    // Options are warehouse ids. The list label is "code · name", while the closed field shows
    // only the code, or blank for an unknown id.
    SimpleDropdown(
      "Bodega",
      warehouse,
      ctx.warehouses.map { it.id },
      { id -> ctx.warehouses.find { it.id == id }?.let { "${it.code} · ${it.name}" }.orEmpty() },
      { warehouse = it },
      selectedLabel = { id -> ctx.warehouses.find { it.id == id }?.code.orEmpty() }
    )
    ProductionStep(
      3,
      "Ingredientes utilizados",
      "Agrega uno a uno los insumos realmente consumidos en este lote."
    )
    Text(
      "Ingresa las cantidades de este lote. Incluye sólo lo que no hayas registrado antes como consumo.",
      style = MaterialTheme.typography.bodySmall
    )
    // The text is parsed again on every recomposition to draw one card per ingredient row.
    val selectedComponents = JSONArray(components)
    for (index in 0 until selectedComponents.length()) {
      val row = selectedComponents.getJSONObject(index)
      Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp)) {
          Column(Modifier.weight(1f)) {
            // An itemId that is not in the product list shows an empty name.
            Text(ctx.products.find { it.id == row.optString("itemId") }?.name ?: "", fontWeight = FontWeight.Bold)
            Text("${row.optString("quantity")} ${foodUnitLabel(row.optString("unit"))}")
          }
          // Removes the row by its position from the parsed copy and stores the shortened text.
          // This is disabled while submitting.
          IconButton(onClick = {
            selectedComponents.remove(index)
            components = selectedComponents.toString()
          }, enabled = !busy) { Icon(Icons.Outlined.Delete, null) }
        }
      }
    }
    // The leading empty id is the placeholder entry; its label falls back to "Seleccionar
    // ingrediente".
    SimpleDropdown(
      "Ingrediente",
      ingredient,
      listOf("") + inputs.map { it.id },
      { inputs.find { item -> item.id == it }?.name ?: "Seleccionar ingrediente" },
      { ingredient = it }
    )
    // The unit label comes from the chosen ingredient, and is blank when none is chosen.
    FoodDecimal(
      "Cantidad utilizada · ${foodUnitLabel(inputs.find { it.id == ingredient }?.unit.orEmpty())}",
      used,
      { used = it }
    )
    if (review) {
      FoodDecimal(
        "Equivalencia por unidad del ingrediente",
        inputFactor,
        { inputFactor = it }
      )
      // Waste starts at "0" and is kept between added ingredients.
      FoodDecimal("Merma normal de este ingrediente (su unidad)", waste, { waste = it })
    }
    // Each press appends a new row. The same ingredient can be added more than once, as separate
    // rows.
    OutlinedButton(onClick = {
      runCatching {
        // With the placeholder selected, no input matches, and the message shown is "Selecciona un
        // ingrediente."
        val ingredientItem = inputs.find { it.id == ingredient }
          ?: kotlin.error("Selecciona un ingrediente.")
        val entry = JSONObject()
          .put("itemId", ingredientItem.id)
          .put("quantity", FoodQuantity.decimal(used))
          .put("unit", ingredientItem.unit)
        if (review) {
          // The physical factor and normal waste are only attached in review mode. The factor and
          // waste fields are not cleared after adding.
          entry.put("physicalFactor", FoodQuantity.decimal(inputFactor))
            .put("normalWaste", FoodQuantity.decimal(waste, true))
        }
        // The ingredient selection and quantity are cleared only after the row is appended, so a
        // failed add keeps what was typed.
        components = JSONArray(components).put(entry).toString()
        ingredient = ""
        used = ""
        error = null
      }.onFailure { error = it.message }
    }, enabled = !busy) { Text("Agregar ingrediente") }
    ProductionStep(
      4,
      "Revisión y confirmación",
      "Comprueba los datos antes de enviar el registro."
    )
    LabeledTextField("Referencia o evidencia del lote", reason, { reason = it }, singleLine = false)
    Row {
      // Disabled while busy, so confirmation cannot change during a submission.
      Checkbox(confirmed, { confirmed = it }, enabled = !busy)
      Text(
        "Confirmo que estas unidades ya están preparadas, permanecen sin vender y sus ingredientes no se han descontado antes.",
        Modifier.weight(1f),
        style = MaterialTheme.typography.bodySmall
      )
    }
    // The error also appears in the body, not only in the footer.
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
  }
}

/**
 * Narrower than the outputs filter in FoodManualProduction: it requires nature FINISHED. For
 * example, an active PREPARATION item in MANUAL_FINISHED mode is selectable in the form but
 * returns false here.
 */
fun productionIsEligible(p: FoodProduct, review: Boolean): Boolean =
  p.active && p.nature == "FINISHED" && (
    p.mode == FoodStockMode.MANUAL_FINISHED ||
      (review && p.mode == FoodStockMode.BATCH_FINISHED)
    )

/**
 * A searchable list of catalog items where only the ids in eligible are clickable. It reports
 * choices through onPick, with an empty id meaning "clear the selection".
 */
@Composable
fun ProductionCatalogPicker(
  catalog: List<FoodProduct>,
  eligible: List<FoodProduct>,
  selected: String,
  onPick: (String) -> Unit
) {
  var search by rememberSaveable { mutableStateOf("") }
  // The selected item is looked up in catalog, not in eligible, so the banner shows any catalog id
  // that is passed in.
  val selectedProduct = catalog.find { it.id == selected }
  Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    OutlinedTextField(
      value = search,
      onValueChange = { search = it },
      modifier = Modifier.fillMaxWidth(),
      singleLine = true,
      label = { Text("Buscar en el catálogo") },
      placeholder = { Text("Buscar producto terminado") },
      leadingIcon = { Icon(Icons.Outlined.Search, null) }
    )
    if (selectedProduct != null) {
      Surface(shape = RoundedCornerShape(12.dp), color = Color(0xFFF0F5F1)) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
          Icon(Icons.Outlined.CheckCircle, null, tint = Color(0xFF287245))
          Spacer(Modifier.width(8.dp))
          Text(selectedProduct.name, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
          // "Cambiar" clears both the selection and the search. In the production form, this also
          // resets the tracking draft.
          TextButton({ onPick(""); search = "" }) { Text("Cambiar") }
        }
      }
    }
    if (catalog.isEmpty()) {
      Text(
        "Tu catálogo no contiene productos terminados activos. Crea uno en Inventario → Productos de venta.",
        style = MaterialTheme.typography.bodySmall
      )
    } else {
      val matches = catalog.filter {
        // A blank search matches everything. Otherwise name or sku must contain the text, ignoring
        // case.
        search.isBlank() || it.name.contains(search, true) || it.sku.contains(search, true)
      }
      // At most 60 rows are drawn. For example, 75 matches show 60 rows plus the hint below.
      val filtered = matches.take(60)
      Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceContainerLow) {
        // The list is capped at 210dp high and scrolls on its own inside the modal.
        Column(
          Modifier
            .fillMaxWidth()
            .heightIn(max = 210.dp)
            .verticalScroll(rememberScrollState())
        ) {
          filtered.forEach { item ->
            val allowed = eligible.any { it.id == item.id }
            Row(
              Modifier.fillMaxWidth()
                .clickable(enabled = allowed) { onPick(item.id); search = "" }
                .padding(horizontal = 12.dp, vertical = 10.dp),
              verticalAlignment = Alignment.CenterVertically
            ) {
              Column(Modifier.weight(1f)) {
                Text(
                  item.name,
                  fontWeight = if (item.id == selected) FontWeight.Bold else FontWeight.Normal,
                  style = MaterialTheme.typography.bodyMedium
                )
                Text(
                  if (allowed) "Disponible para esta operación" else "Configurar control de existencias en Inventario",
                  color = if (allowed) Color(0xFF287245) else MaterialTheme.colorScheme.onSurfaceVariant,
                  style = MaterialTheme.typography.labelSmall
                )
              }
              if (allowed) {
                Icon(Icons.Outlined.ChevronRight, null, modifier = Modifier.size(18.dp))
              } else {
                Icon(
                  imageVector = Icons.Outlined.Lock,
                  contentDescription = null,
                  modifier = Modifier.size(17.dp),
                  tint = MaterialTheme.colorScheme.outline
                )
              }
            }
            HorizontalDivider()
          }
          // Shown when the search matches nothing in a catalog that is not empty.
          if (filtered.isEmpty()) {
            Text(
              "No hay coincidencias. Prueba otro nombre o código.",
              Modifier.padding(12.dp),
              style = MaterialTheme.typography.bodySmall
            )
          }
          // Appears only when the 60-row cap cut some matches off.
          if (matches.size > filtered.size) {
            Text(
              "Escribe más letras para encontrar el producto.",
              Modifier.padding(12.dp),
              style = MaterialTheme.typography.labelSmall
            )
          }
        }
      }
    }
  }
}

/**
 * Draws a numbered step header: the number in a rounded badge, with the title and detail to its
 * right, filling the width.
 */
@Composable
fun ProductionStep(number: Int, title: String, detail: String) {
  Row(
    Modifier.fillMaxWidth().padding(start = 0.dp, top = 10.dp, end = 0.dp, bottom = 5.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(10.dp)
  ) {
    Surface(shape = RoundedCornerShape(11.dp), color = Color(0xFFF3E8ED)) {
      Box(Modifier.size(34.dp), contentAlignment = Alignment.Center) {
        Text(number.toString(), color = Color(0xFF800020), fontWeight = FontWeight.Bold)
      }
    }
    Column(Modifier.weight(1f)) {
      Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
      Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
  }
}
