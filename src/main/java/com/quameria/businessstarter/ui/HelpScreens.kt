/*
 * Builds two screens from data held in this file and in the app snapshot. The help screen filters
 * a fixed list of help entries with a search box and section chips, groups the matches by section
 * and shows them as cards that expand on tap. currentOperationNotices turns an AppSnapshot and a
 * VenderState into a list of notices, ordered as inventory, then sales, then finance.
 * NotificationsScreen recomputes that list on every recomposition, filters it with chips, and
 * sends a card tap to the notice's destination. It also shows a button to request the notification
 * permission until that permission's status is ALLOWED.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.data.AppSnapshot
import com.quameria.businessstarter.device.DeviceCapability
import com.quameria.businessstarter.device.DevicePermissionStatus
import com.quameria.businessstarter.device.rememberDevicePermissions
import com.quameria.businessstarter.sync.CloudSyncWorker
import com.quameria.businessstarter.vender.VenderState

/**
 * Each entry is built from three strings: section, title and body. List order sets the order of
 * the section chips and headings, because the help screen keeps sections in the order they first
 * appear. Section text must match exactly across entries, or a second chip and heading appear.
 * Section plus title keys each card's expanded state, so that pair should stay unique.
 */
val mobileHelpEntries: List<HelpEntry> = listOf(
    HelpEntry("Ingreso y cuentas", "Iniciar sesión", "Ingresa correo y contraseña de la cuenta o la identidad Google/Microsoft vinculada. Después elige quién está entrando."),
    HelpEntry("Ingreso y cuentas", "Selector de perfiles", "Selecciona la tarjeta con foto y primer nombre y apellido; usa la contraseña personal del trabajador, no la principal."),
    HelpEntry("Ingreso y cuentas", "Contraseña temporal", "Al primer ingreso, sustituye la clave entregada por el administrador por una personal de al menos ocho caracteres."),
    HelpEntry("Ingreso y cuentas", "Autenticador", "Si el perfil exige MFA, escribe el código. Usa los códigos de recuperación solo cuando corresponda."),
    HelpEntry("Ingreso y cuentas", "Crear cuenta", "Registra nombre, correo, contraseña y municipio, verifica el correo y regresa con Atrás a Iniciar sesión."),
    HelpEntry("Ingreso y cuentas", "Recuperar contraseña", "Usa Recuperar acceso; no compartas claves, códigos ni sesiones personales."),
    HelpEntry("Inicio y navegación", "Pantalla principal", "Consulta el resumen y abre Finanzas, Ventas o los módulos autorizados para tu negocio."),
    HelpEntry("Inicio y navegación", "Barra inferior", "Inicio muestra el resumen, Vender abre caja y pedidos, Inventario muestra artículos y Más agrupa otros módulos."),
    HelpEntry("Inicio y navegación", "Menú de cuenta", "Toca la foto circular para acceder a Configuración, Mi plan, Ayuda y Cerrar sesión."),
    HelpEntry("Inicio y navegación", "Campana", "Consulta avisos operativos generados de datos reales sincronizados y entra a la pantalla correspondiente."),
    HelpEntry("Inicio y navegación", "Actualizar", "Arrastra hacia abajo para sincronizar; no repitas un cobro mientras la primera operación está pendiente."),
    HelpEntry("Vender, pedidos y caja", "Caja", "Abre y cierra turnos con el punto de venta correcto; registra efectivo entregado y observaciones."),
    HelpEntry("Vender, pedidos y caja", "Puntos de venta", "Selecciona el punto de operación antes de preparar pedidos y cerrar la caja."),
    HelpEntry("Vender, pedidos y caja", "Pedido nuevo", "Primero selecciona el cliente desde la búsqueda o tu agenda, después agrega productos y revisa el carrito antes de confirmar."),
    HelpEntry("Vender, pedidos y caja", "Notas por producto", "Agrega instrucciones de preparación o modificadores a los artículos que lo requieren."),
    HelpEntry("Vender, pedidos y caja", "Nota del pedido", "Añade instrucciones generales del pedido para cocina o despacho."),
    HelpEntry("Vender, pedidos y caja", "Venta", "Revisa total y forma de cobro. Confirma una sola vez y consulta su registro en el Historial."),
    HelpEntry("Vender, pedidos y caja", "Cotización", "Registra una propuesta; consulta su estado y conviértela a venta cuando corresponda."),
    HelpEntry("Vender, pedidos y caja", "Cocina", "Consulta pedidos a preparar, alertas de cocina y estados de preparación, entrega y faltantes."),
    HelpEntry("Vender, pedidos y caja", "Resumen de caja", "Total cobrado incluye efectivo y otros medios. Por cobrar es un saldo pendiente, no dinero recibido."),
    HelpEntry("Vender, pedidos y caja", "Historial", "Consulta ventas entregadas, pedidos y cotizaciones. Impulsa habilita análisis y periodos adicionales."),
    HelpEntry("Inventario y catálogo", "Materia prima", "Controla ingredientes comprados por unidad de adquisición y saldo de cada bodega."),
    HelpEntry("Inventario y catálogo", "Preparaciones", "Define recetas y consumos; al preparar por pedido se descuentan ingredientes según reglas de producción."),
    HelpEntry("Inventario y catálogo", "Venta directa", "Registra productos que se comercializan sin una receta de transformación."),
    HelpEntry("Inventario y catálogo", "Nuevo artículo", "Crea identidad, SKU o código, unidad, categoría, precios y demás atributos; el alta no crea existencias."),
    HelpEntry("Inventario y catálogo", "Búsqueda", "Filtra artículos por texto, grupo, familia, tipo y criterios de existencia."),
    HelpEntry("Inventario y catálogo", "Existencias", "Revisa stock por bodega, reservas, bloqueos o tránsito cuando existan."),
    HelpEntry("Inventario y catálogo", "Movimientos", "El Kardex registra entradas, salidas, ajustes y referencias para mantener trazabilidad."),
    HelpEntry("Inventario y catálogo", "Ajuste", "Registra cantidad y motivo; no edites directamente el stock registrado."),
    HelpEntry("Inventario y catálogo", "Transferencia", "Elige bodegas origen/destino, artículos y cantidades. Comprueba disponibilidad y estado final."),
    HelpEntry("Inventario y catálogo", "Conteos", "Define bodega, alcance y responsables; revisa diferencias antes de aprobar ajustes."),
    HelpEntry("Inventario y catálogo", "Stock bajo", "Consulta la alerta y los movimientos antes de solicitar nuevas compras."),
    HelpEntry("Recetas y producción", "Receta", "Asocia ingredientes y cantidad por porción; verifica las unidades y rendimientos."),
    HelpEntry("Recetas y producción", "Costo", "El costo calculado depende de precios de ingredientes y porciones."),
    HelpEntry("Recetas y producción", "Producción a demanda", "Los platos se preparan al ordenarse; la receta puede descontar materia prima en vez de mantener inventario de platos listos."),
    HelpEntry("Recetas y producción", "Faltantes", "Cuando no alcance la materia prima, revisa stock y registra la compra o entrada correcta."),
    HelpEntry("Compras y proveedores", "Proveedores", "Crea, consulta y actualiza datos comerciales del proveedor."),
    HelpEntry("Compras y proveedores", "Nueva compra", "Agrega proveedor, artículos, unidades, costo y documento; verifica la recepción física."),
    HelpEntry("Compras y proveedores", "Gastos", "Registra categoría, importe, fecha y medio de pago sin crear stock ficticio."),
    HelpEntry("Compras y proveedores", "Compras al crédito", "Registra condiciones y revisa obligaciones en Cuentas por pagar."),
    HelpEntry("Compras y proveedores", "Comprobantes", "Consulta referencias, montos y movimientos asociados a la compra."),
    HelpEntry("Finanzas y control", "Finanzas", "Revisa ventas, costos, gastos, margen y resultado por periodo disponible."),
    HelpEntry("Finanzas y control", "Ganancia por calcular", "Cuando ves «Por calcular», aún faltan datos para calcular tu ganancia con confianza. Puedes seguir consultando ventas, gastos y cobros. No significa que hayas ganado cero ni que el negocio tenga una pérdida. En la sucursal, el resultado puede necesitar gastos del negocio compartidos entre sedes."),
    HelpEntry("Finanzas y control", "¿Cuánto gané?", "Resultado = ventas reconocidas + otros ingresos − costo de lo vendido − gastos del período, según su naturaleza, más los ajustes económicos documentados. El dinero cobrado no siempre coincide con las ventas: una deuda pagada hoy puede corresponder a una venta anterior. Si faltan costos o atribuciones, mostramos «Por calcular»."),
    HelpEntry("Finanzas y control", "Resultado estimado", "Algunos productos preparados se costean con precios de referencia y no con ingredientes consumidos verificados. Un resultado estimado ayuda a orientarte, pero puede cambiar al registrar recetas, entradas, mermas y sus consumos. No representa una utilidad final auditada."),
    HelpEntry("Finanzas y control", "Matriz y Consolidado", "Cada sucursal tiene sus ventas, cobros y gastos identificados. TODAS · Consolidado reúne los datos del negocio una sola vez. Bancos, inventario corporativo y patrimonio no se duplican por sede. Una sucursal puede tener su ganancia por calcular aunque el negocio sí tenga un resultado consolidado."),
    HelpEntry("Finanzas y control", "¿Necesito cierre mensual?", "No necesitas cerrar el mes para consultar resultados provisionales. Este mes suma los registros desde el día 1 hasta la fecha consultada. El Balance General es la situación financiera a una fecha, no un total de ingresos del mes. El cierre contable y las conciliaciones son procesos de control separados."),
    HelpEntry("Finanzas y control", "Compras, gastos y caja", "Comprar inventario no significa gastar su costo en la utilidad inmediatamente: el inventario queda como activo hasta la venta o consumo que corresponda. Pagar una deuda reduce lo pendiente, no crea otra compra. Un faltante de caja se investiga como ajuste. Aportes o retiros del dueño tampoco son ventas o gastos automáticamente."),
    HelpEntry("Finanzas y control", "Cuentas por cobrar", "Consulta saldos pendientes de clientes y registra pagos en la operación correcta."),
    HelpEntry("Finanzas y control", "Cuentas por pagar", "Consulta obligaciones de proveedores y fechas cuando estén en el documento."),
    HelpEntry("Finanzas y control", "Flujo de caja", "Distingue entradas y salidas de efectivo del resultado contable."),
    HelpEntry("Finanzas y control", "Reportes", "Algunas fechas, gráficos y exportaciones se desbloquean con Impulsa."),
    HelpEntry("Finanzas y control", "Contabilidad", "La disponibilidad depende del plan, permisos y configuración del negocio."),
    HelpEntry("Equipo y acceso", "Cupos", "Impulsa permite dos administradores y cuatro colaboradores activos."),
    HelpEntry("Equipo y acceso", "Crear integrante", "Registra primer y segundo nombre, primer y segundo apellido, correo, teléfono, cargo y dirección."),
    HelpEntry("Equipo y acceso", "Contraseña inicial", "Crea una contraseña temporal de cuatro caracteres como mínimo; será reemplazada al primer ingreso."),
    HelpEntry("Equipo y acceso", "Roles", "Administra únicamente los perfiles que tu rol permita. Cada trabajador tiene identidad y permisos propios."),
    HelpEntry("Equipo y acceso", "Foto personal", "La foto aparece en el selector y el menú. Si no existe, aparece el icono de perfil."),
    HelpEntry("Equipo y acceso", "Baja de integrante", "Revoca su acceso sin borrar la trazabilidad histórica de ventas, conteos o auditorías."),
    HelpEntry("Mi plan", "Impulsa", "Consulta todo lo que desbloquea Impulsa y el plan confirmado de tu negocio."),
    HelpEntry("Configuración y soporte", "Mi foto", "Ve a Configuración > Perfil personal > Cambiar foto para actualizarla."),
    HelpEntry("Configuración y soporte", "Mantener sesión", "Al activarlo se evita el cierre por inactividad, pero siguen siendo válidas revocaciones de seguridad."),
    HelpEntry("Configuración y soporte", "Cerrar sesión", "Termina el acceso en este dispositivo y vuelve a la pantalla de entrada."),
    HelpEntry("Configuración y soporte", "Seguridad", "Configura el autenticador personal y los métodos de recuperación."),
    HelpEntry("Configuración y soporte", "Notificaciones", "Las alertas se basan en datos sincronizados; los permisos del sistema Android se configuran aparte."),
    HelpEntry("Configuración y soporte", "Ayuda", "Busca una palabra o la función y expande su explicación; consulta los límites de rol o plan.")
)

/**
 * Keeps only the search text and the chosen section as state. The chip list and the visible
 * entries are worked out again from mobileHelpEntries on each recomposition.
 */
@Composable
fun HelpScreen() {
    // Plain remember keeps this text across recompositions but not across configuration changes
    // such as rotation, so the search resets then.
    var query by remember { mutableStateOf("") }
    // "Todas" is the chip that turns the section filter off. A real section named "Todas" could
    // not be told apart from it.
    var category by remember { mutableStateOf("Todas") }
    // distinct keeps the first occurrence of each section, so the chips read "Todas", then
    // "Ingreso y cuentas", "Inicio y navegación" and so on, in list order.
    val categories = listOf("Todas") + mobileHelpEntries.map { it.section }.distinct()
    // An entry shows only when both tests pass. Its section must match the chip, or "Todas" is
    // chosen. The query must be blank, or its trimmed text must appear, ignoring case, in the
    // section, title or body. For example, " caja " becomes "caja" and matches every entry in
    // "Vender, pedidos y caja", plus bodies such as "Barra inferior" that mention "caja".
    val visible = mobileHelpEntries.filter { entry ->
        (category == "Todas" || entry.section == category) && (query.isBlank() || listOf(entry.section, entry.title, entry.body).any { it.contains(query.trim(), ignoreCase = true) })
    }
    // The count in the subtitle is the size of the whole list, not the number of entries that
    // match.
    Page("Ayuda", "Manual de pantallas, botones y operaciones · ${mobileHelpEntries.size} temas") {
        // take(120) cuts longer typed or pasted text to 120 characters before it is stored. The
        // clear icon shows only while the query has non-blank text.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it.take(120) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Buscar en la ayuda") },
            leadingIcon = { Icon(Icons.Outlined.Search, null) },
            singleLine = true,
            trailingIcon = { if (query.isNotBlank()) IconButton({ query = "" }) { Icon(Icons.Outlined.Close, "Limpiar") } }
        )
        Spacer(Modifier.height(10.dp))
        // Horizontal scrolling lets all the section chips fit on one row on a narrow screen.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Tapping the chip that is already selected sets the same value again, so a chip
            // cannot be turned off. Choosing "Todas" is the way back to all sections.
            categories.forEach { item ->
                FilterChip(category == item, { category = item }, label = { Text(item) })
            }
        }
        Spacer(Modifier.height(12.dp))
        // When nothing matches, the groupBy below gets an empty list and draws no headings, so
        // this empty state is the only content.
        if (visible.isEmpty()) EmptyState("Sin resultados", "Prueba con el nombre de la pantalla o la función.")
        // groupBy keeps keys in the order they first appear, so headings follow list order. A
        // heading is drawn only for sections that still have a visible entry.
        visible.groupBy { it.section }.forEach { (section, entries) ->
            Text(section, modifier = Modifier.padding(top = 12.dp, bottom = 7.dp), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            entries.forEach { entry ->
                var expanded by remember(entry.section, entry.title) { mutableStateOf(false) }
                // The whole card is the tap target. Each tap flips that entry's expanded flag.
                Card(
                    onClick = { expanded = !expanded },
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    shape = RoundedCornerShape(16.dp)
                ) {
                    Column(Modifier.padding(15.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // weight(1f) lets the title take the free width, which pushes the
                            // arrow icon to the end of the row.
                            Text(entry.title, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                            Icon(if (expanded) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore, null)
                        }
                        // The body is composed only while the card is expanded, so a collapsed
                        // card shows just its title row.
                        if (expanded) {
                            Spacer(Modifier.height(9.dp))
                            Text(entry.body, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(22.dp))
    }
}

/**
 * Does not draw anything and keeps no state. The order of the add calls is the order shown:
 * inventory notices first, then sales, then finance. Each notice carries a category string that
 * the notifications screen uses both for its chips and to choose an icon.
 */
fun currentOperationNotices(snapshot: AppSnapshot, vender: VenderState): List<OperationNotice> = buildList {
    // One summary notice shows the count. A count of zero or less adds nothing.
    if (snapshot.dashboard.lowStockCount > 0) {
        add(OperationNotice("Inventario", "Stock bajo", "${snapshot.dashboard.lowStockCount} artículos requieren revisar existencias.", AppDestination.PRODUCTS))
    }
    // Notices in the states RESOLVED, CLOSED or DISMISSED are dropped by exact, case-sensitive
    // match, and any other state is kept. take(5) then keeps at most the first five that remain,
    // in snapshot order.
    snapshot.inventoryNotices
        .filterNot { it.state in setOf("RESOLVED", "CLOSED", "DISMISSED") }
        .take(5)
        .forEach { notice ->
            add(OperationNotice("Inventario", notice.title, notice.message, AppDestination.PRODUCTS))
        }
    // Pending orders give one summary notice with their count and no per-order entries.
    if (snapshot.dashboard.pendingOrders > 0) {
        add(OperationNotice("Ventas", "Pedidos pendientes", "${snapshot.dashboard.pendingOrders} pedidos necesitan seguimiento.", AppDestination.SALES))
    }
    // With no context, or when "alerts" is missing or not an array, the result is empty. Elements
    // that are not objects are dropped, and so is any alert whose id or message is missing or
    // blank, since optString gives an empty string then. takeLast(10) then asReversed lists the
    // last ten in array order, last first. For example, fifteen valid alerts at indexes 0 to 14
    // show as 14 down to 5.
    val cloudAlerts = vender.context?.optJSONArray("alerts")
        ?.let { array -> (0 until array.length()).mapNotNull { index -> array.optJSONObject(index) } }
        .orEmpty()
        .filter { it.optString("id").isNotBlank() && it.optString("message").isNotBlank() }
        .takeLast(10)
        .asReversed()
    // A missing or unknown kind reads as an empty or other string, so it falls through to the
    // generic title.
    cloudAlerts.forEach { alert ->
        val title = when (alert.optString("kind")) {
            "ORDER_CREATED" -> "Nuevo pedido"
            "ORDER_READY" -> "Pedido listo para entregar"
            "ORDER_DELIVERED_UNPAID" -> "Pedido pendiente de cobro"
            else -> "Aviso de pedidos"
        }
        add(OperationNotice("Ventas", title, alert.optString("message"), AppDestination.SALES))
    }
    // The count of received alerts is used only as a fallback summary when no alert from the
    // context passed the filters. This keeps the same news from showing twice.
    if (cloudAlerts.isEmpty() && vender.receivedAlerts.isNotEmpty()) {
        add(OperationNotice("Ventas", "Alertas de pedidos", "${vender.receivedAlerts.size} novedades de pedidos están disponibles.", AppDestination.SALES))
    }
    // While an operation waits for confirmation, this notice warns against sending it again.
    if (vender.pending) {
        add(OperationNotice("Ventas", "Operación por confirmar", "Revisa la operación pendiente antes de volver a enviarla.", AppDestination.SALES))
    }
    // Counts customer balances with outstanding cents above zero. Zero or negative balances are
    // ignored, and the notice gives the number of balances, not their total amount.
    val receivablePending = snapshot.receivables.count { it.outstandingCents > 0 }
    if (receivablePending > 0) {
        add(OperationNotice("Finanzas", "Cuentas por cobrar", "$receivablePending saldos de clientes permanecen pendientes de cobro.", AppDestination.CUSTOMERS))
    }
    // Same rule for supplier balances. This notice sends the user to purchases rather than
    // customers.
    val payablePending = snapshot.payables.count { it.outstandingCents > 0 }
    if (payablePending > 0) {
        add(OperationNotice("Finanzas", "Cuentas por pagar", "$payablePending saldos de proveedores permanecen pendientes de pago.", AppDestination.PURCHASES))
    }
}

/**
 * Calls currentOperationNotices on each recomposition, so the list follows the snapshot and vender
 * state given by the caller. Only the chosen chip is held as local state. The notification
 * permission is read through rememberDevicePermissions.
 */
@Composable
fun NotificationsScreen(snapshot: AppSnapshot, vender: VenderState, onNavigate: (AppDestination) -> Unit) {
    var category by remember { mutableStateOf("Todas") }
    val notices = currentOperationNotices(snapshot, vender)
    // Chips are built only from categories that have at least one notice, after "Todas".
    val categories = listOf("Todas") + notices.map { it.category }.distinct()
    // If the stored chip's category no longer has any notices after a sync, the screen shows
    // "Todas" without overwriting the stored value. The earlier choice comes back if notices in
    // that category return.
    val selected = if (category in categories) category else "Todas"
    val shown = notices.filter { selected == "Todas" || it.category == selected }
    val context = LocalContext.current
    // The callback receives a DeviceCapability. Only for NOTIFICATIONS does it call
    // CloudSyncWorker.requestNow with the current context.
    val permissions = rememberDevicePermissions {
        if (it == DeviceCapability.NOTIFICATIONS) {
            CloudSyncWorker.requestNow(context)
        }
    }
    // The status is read again on each recomposition, so the button and the "enabled" label follow
    // the current permission state.
    val notificationsStatus = permissions.status(DeviceCapability.NOTIFICATIONS)
    Page("Notificaciones", "Alertas actuales de tu negocio · se actualizan al sincronizar") {
        // Any status other than ALLOWED shows the request button, together with the explanation
        // text passed to request.
        if (notificationsStatus != DevicePermissionStatus.ALLOWED) {
            OutlinedButton(
                onClick = {
                    permissions.request(
                        DeviceCapability.NOTIFICATIONS,
                        "Los avisos de pedidos e inventario aparecerán en la barra de notificaciones de Android."
                    )
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Icon(Icons.Outlined.Notifications, null)
                Spacer(Modifier.width(8.dp))
                Text("Activar avisos de pedidos e inventario en este teléfono")
            }
        } else {
            Text("Avisos del teléfono habilitados", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
        }
        Text(
            "Los avisos también se muestran en el teléfono al sincronizar. Si la aplicación está cerrada, pueden demorarse.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(12.dp))
        // The number in this title is the total count of notices, not the count left after the
        // chip filter.
        Text("${notices.size} avisos para revisar", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(10.dp))
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            // Selection is compared against the fallback value, so "Todas" shows as selected
            // whenever the stored category has disappeared.
            categories.forEach { item -> FilterChip(selected == item, onClick = { category = item }, label = { Text(item) }) }
        }
        Spacer(Modifier.height(15.dp))
        // The chosen chip always names a category that has notices, or is "Todas", so this list is
        // empty only when there are no notices at all. A negative cloudRevision picks the "never
        // synced" message instead of "all up to date".
        if (shown.isEmpty()) {
            EmptyState(
                if (snapshot.cloudRevision < 0) "Sin información sincronizada" else "Todo al día",
                if (snapshot.cloudRevision < 0) "Desliza hacia abajo para actualizar los datos." else "No hay alertas pendientes en los datos sincronizados."
            )
        } else shown.forEach { notice ->
            Card(
                onClick = { onNavigate(notice.destination) },
                modifier = Modifier.fillMaxWidth().padding(bottom = 9.dp),
                shape = RoundedCornerShape(18.dp)
            ) {
                Row(Modifier.padding(15.dp), verticalAlignment = Alignment.CenterVertically) {
                    // "Inventario" and "Finanzas" each get their own icon. "Ventas" and any other
                    // category use the receipt icon.
                    Icon(
                        when (notice.category) {
                            "Inventario" -> Icons.Outlined.Inventory2
                            "Finanzas" -> Icons.Outlined.Payments
                            else -> Icons.Outlined.ReceiptLong
                        },
                        null,
                        tint = MaterialTheme.colorScheme.primary
                    )
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(notice.category, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                        Text(notice.title, fontWeight = FontWeight.SemiBold)
                        Text(notice.detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    // The chevron carries the content description "Abrir" for accessibility. The
                    // tap itself is handled by the whole card.
                    Icon(Icons.Outlined.ChevronRight, "Abrir")
                }
            }
        }
        Spacer(Modifier.height(22.dp))
    }
}
