/*
 * Maps free-text bank or wallet names to a fixed catalog of Salvadoran financial brands and draws
 * their logos in Compose. Every comparison goes through brandKey, which strips accents, case and
 * outer spaces. Both bankBrand's alias matching and the picker's search therefore compare
 * normalized text. BankBrandLogo resolves a name with bankBrand, decodes and downsamples that
 * brand's drawable once per logo resource, and falls back to a generic bank icon. BankBrandPicker
 * lists the catalog in a searchable dialog, reports the chosen display name or an empty string,
 * and draws each row's logo with BankBrandLogo.
 */
package com.quameria.businessstarter.ui

import android.graphics.BitmapFactory
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.R
import java.text.Normalizer

/**
 * Catalog entry: logo is a drawable resource id, dark selects the dark tile behind the logo, kind
 * is the subtitle shown in the picker, and aliases are the terms bankBrand looks for inside a
 * name.
 */
data class BankBrand(
    val name: String,
    @DrawableRes val logo: Int,
    val dark: Boolean,
    val kind: String,
    val aliases: List<String>
)

/**
 * Order matters: bankBrand returns the first entry with a matching alias, and the picker lists
 * entries in this order.
 */
val salvadorBankBrands = listOf(
    BankBrand("ABANK", R.drawable.bank_sv_abank, true, "Banco", listOf("ABANK", "abank")),
    BankBrand("Banco Agrícola", R.drawable.bank_sv_agricola, true, "Banco", listOf("agrícola", "banco agricola")),
    BankBrand("Banco Atlántida", R.drawable.bank_sv_atlantida, true, "Banco", listOf("Banco Atlántida", "atlantida")),
    BankBrand("Banco Azul", R.drawable.bank_sv_azul, true, "Banco", listOf("Banco Azul", "azul")),
    BankBrand("BAC", R.drawable.bank_sv_bac, true, "Banco", listOf("bac", "banco de américa central")),
    BankBrand("Citi", R.drawable.bank_sv_citi, true, "Banco", listOf("citi", "citibank")),
    BankBrand("Banco Cuscatlán", R.drawable.bank_sv_cuscatlan, true, "Banco", listOf("Banco Cuscatlán", "cuscatlan")),
    BankBrand("Davivienda", R.drawable.bank_sv_davivienda, false, "Banco", listOf("Davivienda", "davivienda")),
    BankBrand("Banco Industrial", R.drawable.bank_sv_industrial, true, "Banco", listOf("Banco Industrial", "industrial")),
    BankBrand("Banco Integral", R.drawable.bank_sv_integral, true, "Banco", listOf("apoyo integral", "banco integral")),
    BankBrand("Banco Promérica", R.drawable.bank_sv_promerica, true, "Banco", listOf("Banco Promérica", "promerica")),
    BankBrand("Banco Hipotecario", R.drawable.bank_sv_hipotecario, false, "Banco", listOf("Banco Hipotecario", "hipotecario")),
    BankBrand("Banco de Fomento Agropecuario", R.drawable.bank_sv_bfa, false, "Banco", listOf("bfa", "banco de fomento agropecuario")),
    BankBrand("BANCOFIT", R.drawable.bank_sv_bancofit, false, "Banco cooperativo", listOf("BANCOFIT", "bancofit")),
    BankBrand("COMEDICA", R.drawable.bank_sv_comedica, false, "Banco cooperativo", listOf("COMEDICA", "comedica")),
    BankBrand("BTS", R.drawable.bank_sv_bts, false, "Banco cooperativo", listOf("bts", "banco de los trabajadores salvadoreños")),
    BankBrand("Kash", R.drawable.bank_sv_kash, false, "Canal digital · tarjeta vinculada", listOf("Kash", "kash")),
    BankBrand("Pasarela de pagos", R.drawable.bank_sv_wompi, false, "Procesador de cobros", listOf("pasarela", "pagos")),
    BankBrand("Primer Banco de los Trabajadores", R.drawable.bank_sv_pbt, false, "Banco cooperativo", listOf("primer banco", "pbt")),
    BankBrand("Mi Banco", R.drawable.bank_sv_mibanco, false, "Banco cooperativo", listOf("Mi Banco", "mibanco")),
    BankBrand("Sistema FEDECRÉDITO", R.drawable.bank_sv_fedecredito, false, "Federación · cajas de crédito", listOf("Sistema FEDECRÉDITO", "fedecredito")),
    BankBrand("BANCOVI", R.drawable.bank_sv_bancovi, false, "Banco cooperativo", listOf("BANCOVI", "bancovi")),
    BankBrand("n1co", R.drawable.bank_sv_n1co, false, "Cuenta digital", listOf("n1co", "n1co")),
    BankBrand("DitoBanx", R.drawable.bank_sv_ditobanx, false, "Wallet", listOf("DitoBanx", "ditobanx")),
    BankBrand("Chivo Wallet", R.drawable.bank_sv_chivo, false, "Wallet", listOf("Chivo Wallet", "chivo")),
    BankBrand("Niu", R.drawable.bank_sv_niu, false, "Cuenta digital", listOf("Niu", "niu")),
    BankBrand("DaviPlata", R.drawable.bank_sv_daviplata, false, "Wallet", listOf("DaviPlata", "daviplata")),
    BankBrand("PayPal", R.drawable.bank_sv_paypal, false, "Wallet", listOf("PayPal", "paypal")),
    BankBrand("Strike", R.drawable.bank_sv_strike, false, "Wallet", listOf("Strike", "strike")),
    BankBrand("Blink", R.drawable.bank_sv_blink, false, "Wallet", listOf("Blink", "blink")),
    BankBrand("Tigo Money", R.drawable.bank_sv_tigomoney, false, "Wallet · servicios limitados en SV", listOf("Tigo Money", "tigomoney"))
)

// Accent-free, lower-case, trimmed key used for matching names and aliases.
private fun brandKey(value: String): String =
    Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .lowercase()
        .trim()

/**
 * Returns the first catalog brand that has an alias occurring in name as a whole token, ignoring
 * accents and case, or null when none does.
 */
fun bankBrand(name: String): BankBrand? {
    val key = brandKey(name)
    // The alias must be bounded by a string edge or by a character outside a-z and 0-9. "Banco
    // Agrícola S.A." becomes "banco agricola s.a." and matches the alias "agricola", while
    // "bacano" does not match "bac" because an "a" follows it. An empty name gives an empty key,
    // which no alias matches.
    return salvadorBankBrands.firstOrNull { brand ->
        brand.aliases.any { alias -> Regex("(?:^|[^a-z0-9])${Regex.escape(brandKey(alias))}(?:$|[^a-z0-9])").containsMatchIn(key) }
    }
}

@Composable
fun BankBrandLogo(name: String) {
    val brand = bankBrand(name)
    val resources = LocalContext.current.resources
    // Keyed on the resource id, so decoding runs again only when the resolved brand's logo
    // changes; the value is null when no brand matches.
    val logo = remember(brand?.logo) {
        brand?.let {
            // With inJustDecodeBounds set, this first decode only fills outWidth and outHeight and
            // allocates no pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeResource(resources, it.logo, bounds)
            // Downsample so the longest side stays at most 512 px.
            var sample = 1
            // Doubling keeps inSampleSize a power of two. For an 1800 x 900 logo, 1800 and then
            // 900 exceed 512, and 450 does not, so sample ends at 4 and the bitmap decodes at
            // about 450 x 225. If the bounds could not be read, the sizes are negative and sample
            // stays 1.
            while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 512) sample *= 2
            // A failed decode yields null, which makes the tile show the fallback icon.
            BitmapFactory.decodeResource(resources, it.logo, BitmapFactory.Options().apply { inSampleSize = sample })?.asImageBitmap()
        }
    }
    // Fixed 52 dp rounded tile; names that match no brand get the light background.
    Surface(Modifier.size(52.dp), RoundedCornerShape(12.dp), if (brand?.dark == true) Color(0xFF243A59) else Color(0xFFF3F6FC)) {
        if (brand != null && logo != null) Image(logo, brand.name, Modifier.padding(5.dp), contentScale = ContentScale.Fit)
        else Box(contentAlignment = Alignment.Center) { Icon(Icons.Outlined.AccountBalance, null, tint = VWine) }
    }
}

@Composable
fun BankBrandPicker(selected: String, enabled: Boolean, onSelect: (String) -> Unit) {
    // Both states belong to this call site, and query is not cleared on close, so reopening the
    // dialog keeps the last search.
    var open by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // The button label never changes; selected only decides which row in the list is bold.
    OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth(), enabled = enabled) {
        Icon(Icons.Outlined.AccountBalance, null)
        Spacer(Modifier.width(10.dp))
        Text("Elegir banco", Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Icon(Icons.Outlined.ExpandMore, null)
    }
    if (open) AlertDialog(
        onDismissRequest = { open = false },
        confirmButton = { TextButton({ open = false }) { Text("Cerrar") } },
        title = { Text("Bancos y billeteras") },
        text = {
            Column {
                OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Buscar bancos y billeteras") }, leadingIcon = { Icon(Icons.Outlined.Search, null) })
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // Searches the normalized text of name, kind and aliases joined together as a
                    // substring, so "agricola" finds "Banco Agrícola". A blank or empty query
                    // trims to an empty key and shows every brand.
                    val shown = salvadorBankBrands.filter { brandKey("${it.name} ${it.kind} ${it.aliases.joinToString()}").contains(brandKey(query)) }
                    // Choosing a row closes the dialog, then passes the display name, which
                    // callers can later give to bankBrand or BankBrandLogo.
                    items(shown) { brand -> TextButton({ open = false; onSelect(brand.name) }) {
                        BankBrandLogo(brand.name); Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            // Compares display names exactly, so a selected value stored in
                            // another spelling is not bolded.
                            Text(brand.name, fontWeight = if (brand.name == selected) FontWeight.Bold else FontWeight.Normal)
                            Text(brand.kind, style = MaterialTheme.typography.labelSmall, color = VInk.copy(0.5f))
                        }
                    } }
                    // Clearing sends an empty string, for which bankBrand finds no brand because
                    // every alias key is non-empty.
                    item { TextButton({ open = false; onSelect("") }) { Text("Quitar banco") } }
                }
            }
        }
    )
}
