/*
 * Unit tests for the catalog rules: GTIN checksum checking and normalizing, building a SKU from a
 * catalog draft and an id, and the variant key that decides whether two drafts describe the same
 * variant.
 */
package com.quameria.businessstarter.inventory

import com.quameria.businessstarter.shared.ItemType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class InventoryRulesTest {
    private fun draft(details: CommercialDetails = CommercialDetails(family = "Bebidas", brand = "Café Sol")) =
        CatalogDraft("Café molido", ItemType.MERCHANDISE, "unidad", 350, details)

    @Test
    fun gtinChecksumAndNormalizing() {
        assertTrue(Gtin.isValid("7 501031 311309"))
        // Same digits as the valid code above with only the last changed, so it fails the check.
        assertFalse(Gtin.isValid("7501031311308"))
        assertFalse(Gtin.isValid("00000000"))
        // Separators are stripped, so "9638-5074" normalizes to its eight digits. A five-digit
        // code throws IllegalArgumentException.
        assertEquals("96385074", Gtin.requireValid("9638-5074"))
        assertThrows(IllegalArgumentException::class.java) { Gtin.requireValid("12345") }
    }

    @Test
    fun skuCarriesPrefixTokensAndIdentity() {
        val id = "123e4567-e89b-12d3-a456-426614174000"
        // The prefix is ART, followed by five-letter upper-case tokens from family and brand with
        // accent and space dropped, then the id upper-cased without dashes. A bundle with neither
        // family nor brand gets BAN, GEN and SN. An id that is not a UUID is refused.
        assertEquals("ART-BEBID-CAFES-123E4567E89B12D3A456426614174000", SkuEngine.create(draft(), id))
        assertEquals("BAN-GEN-SN-123E4567E89B12D3A456426614174000", SkuEngine.create(draft(CommercialDetails(isBundle = true)), id))
        assertThrows(IllegalArgumentException::class.java) { SkuEngine.create(draft(), "not-a-uuid") }
    }

    @Test
    fun variantKeyFoldsAccentsAndIgnoresAttributeOrder() {
        val a = draft(CommercialDetails(family = "Bebidas", attributes = linkedMapOf("Talla" to "M", "Color" to "Rojo")))
        // Differs only in accent, case, trailing space and attribute order, all of which the key
        // must ignore. A changed color must change the key.
        val b = draft(CommercialDetails(family = "bebidas ", attributes = linkedMapOf("Color" to "Rojo", "Talla" to "M"))).copy(name = "Cafe molido")
        assertEquals(SkuEngine.variantKey(a), SkuEngine.variantKey(b))
        assertNotEquals(SkuEngine.variantKey(a), SkuEngine.variantKey(a.copy(details = a.details.copy(color = "Azul"))))
    }
}
