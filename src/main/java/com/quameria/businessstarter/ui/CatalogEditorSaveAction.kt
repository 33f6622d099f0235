/*
 * Packages everything a catalog item save needs into a no-argument function object, so it can fill
 * any () -> Unit slot such as a button handler. The duplicate, chosen leaf, existing record,
 * details, taxonomy, template, expected value, mode and request are fixed when the action is
 * built. The form fields travel as MutableState holders, so the save routine sees whatever they
 * hold when the action fires and can write back to them, including busy and error. Invoking the
 * action forwards every value to the package-level save function, together with the submit and
 * saved callbacks.
 */
package com.quameria.businessstarter.ui

import androidx.compose.runtime.MutableState
import com.quameria.businessstarter.data.ItemRecord
import com.quameria.businessstarter.inventory.AttributeTemplate
import com.quameria.businessstarter.inventory.CommercialDetails
import com.quameria.businessstarter.inventory.InventoryAction
import com.quameria.businessstarter.inventory.InventoryTaxonomy
import com.quameria.businessstarter.inventory.TaxonomyLeaf
import com.quameria.businessstarter.shared.ItemType

/**
 * The constructor holds exactly the arguments that invoke passes on, in the same order, so any
 * change to save's parameters has to be mirrored here.
 */
internal class CatalogEditorSaveAction(
    private val duplicate: ItemRecord?,
    private val chosen: TaxonomyLeaf?,
    private val existing: ItemRecord?,
    private val details: CommercialDetails,
    private val taxonomy: InventoryTaxonomy,
    private val template: AttributeTemplate,
    private val expected: Long,
    private val mode: ItemType,
    private val request: String,
    private val onSubmit: (InventoryAction, (Result<String>) -> Unit) -> Unit,
    private val busyDelegate: MutableState<Boolean>,
    private val barcodeDelegate: MutableState<String>,
    private val brandIdDelegate: MutableState<String>,
    private val modelIdDelegate: MutableState<String>,
    private val colorDelegate: MutableState<String>,
    private val descriptionDelegate: MutableState<String>,
    private val photoDelegate: MutableState<String>,
    private val attributesDelegate: MutableState<HashMap<String, String>>,
    private val minimumDelegate: MutableState<String>,
    private val costMethodDelegate: MutableState<String>,
    private val expiryRequiredDelegate: MutableState<Boolean>,
    private val nameDelegate: MutableState<String>,
    private val unitDelegate: MutableState<String>,
    private val priceDelegate: MutableState<String>,
    private val errorDelegate: MutableState<String>,
    private val onSaved: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Arguments are positional, and many neighbouring holders share the type
        // MutableState<String>, so swapping two of them would still compile; keep this order
        // matched to save's parameters.
        save(
            duplicate,
            chosen,
            existing,
            details,
            taxonomy,
            template,
            expected,
            mode,
            request,
            onSubmit,
            busyDelegate,
            barcodeDelegate,
            brandIdDelegate,
            modelIdDelegate,
            colorDelegate,
            descriptionDelegate,
            photoDelegate,
            attributesDelegate,
            minimumDelegate,
            costMethodDelegate,
            expiryRequiredDelegate,
            nameDelegate,
            unitDelegate,
            priceDelegate,
            errorDelegate,
            onSaved,
        )
    }
}
