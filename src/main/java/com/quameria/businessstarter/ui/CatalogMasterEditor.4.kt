package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.food.FoodContext
import com.quameria.businessstarter.food.FoodProduct
import com.quameria.businessstarter.food.FoodStockMode
import org.json.JSONObject

// One selectable stock mode; automated modes can only be picked when automation is enabled.
@Composable
private fun FoodStockModeOption(
    option: FoodStockMode,
    ctx: FoodContext,
    modeState: MutableState<String>
) {
    Row(
        Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(
            selected = getMode(modeState) == option.name,
            onClick = {
                if (!option.automated || ctx.automationEnabled) {
                    // The guard repeats the enabled condition, so a click can never select an
                    // automated mode while automation is off.
                    setMode(modeState, option.name)
                }
            },
            enabled = !option.automated || ctx.automationEnabled,
            colors =
                RadioButtonDefaults.colors(
                    selectedColor = VWine
                )
        )
        Column(Modifier.weight(1f)) {
            Text(
                option.title,
                fontWeight = FontWeight.SemiBold
            )
            Text(option.explanation, style = MaterialTheme.typography.bodySmall)
            // This notice appears exactly when the radio button is disabled.
            if (option.automated && !ctx.automationEnabled) {
                Text("Disponible con Impulsa", color = VWine, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

// Writes one attribute into the JSON object held by this state.
private fun MutableState<String>.putAttribute(key: String, value: String) {
    // This reparses the whole object, so other keys are kept and an existing key is overwritten.
    // Text that is not valid JSON throws.
    val json = JSONObject(getAttrs(this))
    json.put(key, value)
    setAttrs(this, json.toString())
}

// Updates the cost mode and, when allowed, derives the tracking mode from it and the expiry flag.
private fun onCostChanged(
    original: FoodProduct?,
    defaults: JSONObject,
    costMode: MutableState<String>,
    itemHasExpiry: MutableState<Boolean>,
    tracking: MutableState<String>,
    value: String
) {
    setCost(costMode, value)
    // Tracking is re-derived only for a new product or when the defaults allow it; otherwise the
    // product keeps its current tracking mode.
    if (original == null || defaults.optBoolean("canChangeTracking")) {
        // With cost mode SPECIFIC, expiry gives LOT_SERIAL and no expiry gives SERIAL. Any other
        // cost mode gives PERISHABLE with expiry and NONE without.
        setTracking(
            tracking,
            when (value) {
                "SPECIFIC" -> if (isExpiry(itemHasExpiry)) "LOT_SERIAL" else "SERIAL"
                else -> if (isExpiry(itemHasExpiry)) "PERISHABLE" else "NONE"
            }
        )
    }
}
