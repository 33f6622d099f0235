/*
 * Checks the credit-date helpers, PurchaseCreditTerms validation, PurchaseCreditCodec's note
 * encoding and CatalogCodec's round trip. The purchase helper builds a minimal PurchaseInput so
 * that the codec sees only the note, the payment method and the terms. Decoding is expected to
 * tolerate plain text and altered payloads by returning text plus an issue rather than throwing.
 */
package com.quameria.businessstarter.data

import com.quameria.businessstarter.inventory.AttributeTemplate
import com.quameria.businessstarter.inventory.CatalogCodec
import com.quameria.businessstarter.inventory.CommercialDetails
import com.quameria.businessstarter.shared.PaymentMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Rules that need Android's org.json: purchase credit notes and the catalog codec. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CreditTermsRobolectricTest {
    @Test
    fun creditDatesAndTermsValidate() {
        // 2024 is a leap year: 31 January plus 29 days reaches 29 February, and one more day
        // reaches 1 March.
        assertEquals("2024-03-01", CreditDate.addDays("2024-01-31", 30))
        assertEquals("2024-02-29", CreditDate.fromDisplay("29/02/2024"))
        // 29 February does not exist in 2023, so the display date is refused.
        assertThrows(IllegalArgumentException::class.java) { CreditDate.fromDisplay("29/02/2023") }
        // A term of zero days is refused.
        assertThrows(IllegalArgumentException::class.java) { CreditDate.days("0") }
        val terms = PurchaseCreditTerms("2024-01-31", 30, CreditTermSource.DEFINE)
        assertEquals("2024-03-01", terms.dueDate)
        assertEquals(30, terms.supplierDefaultDays)
        // With SUPPLIER as the source, a term of 30 days against a supplier default of 15 is
        // refused.
        assertThrows(IllegalArgumentException::class.java) { PurchaseCreditTerms("2024-01-31", 30, CreditTermSource.SUPPLIER, supplierDefaultDays = 15) }
        // A SPECIAL term reports its own days in the label, not the supplier default.
        assertEquals("Plazo especial: 45 días", PurchaseCreditTerms("2024-01-31", 45, CreditTermSource.SPECIAL, supplierDefaultDays = 30).label)
    }

    @Test
    fun creditNoteRoundTripsAndFlagsTampering() {
        val terms = PurchaseCreditTerms("2024-05-10", 15, CreditTermSource.DEFINE, agreement = "Pago quincenal")
        val encoded = encodeNote("Factura 120", terms)
        val decoded = PurchaseCreditCodec.decode(encoded)
        assertEquals("Factura 120", decoded.text)
        assertEquals(terms, decoded.terms)
        assertNull(decoded.issue)
        // Changing the schema number keeps the note readable but drops the terms and sets an
        // issue.
        val tampered = PurchaseCreditCodec.decode(encoded.replace("\"schema\":1", "\"schema\":2"))
        assertNull(tampered.terms)
        assertNotNull(tampered.issue)
        // Text without encoded terms decodes back to itself.
        assertEquals("solo texto", PurchaseCreditCodec.decode("solo texto").text)
    }

    private fun encodeNote(note: String, terms: PurchaseCreditTerms): String =
        PurchaseCreditCodec.encode(purchase(note, PaymentMethod.CREDIT, terms))

    /**
     * Uses the first document type and no lines, since only the method, notes and terms matter to
     * the codec.
     */
    private fun purchase(notes: String, method: PaymentMethod, terms: PurchaseCreditTerms?) =
        PurchaseInput(null, null, false, PurchaseDocumentType.values().first(), "F-1", emptyList(), method, notes, creditTerms = terms)

    @Test
    fun paidPurchaseCannotCarryCreditTerms() {
        val terms = PurchaseCreditTerms("2024-05-10", 15, CreditTermSource.DEFINE)
        assertThrows(IllegalArgumentException::class.java) { PurchaseCreditCodec.encode(purchase("x", PaymentMethod.CASH, terms)) }
        // A credit purchase without terms cannot carry a note that holds the codec's START marker.
        assertThrows(IllegalArgumentException::class.java) { PurchaseCreditCodec.encode(purchase(PurchaseCreditCodec.START, PaymentMethod.CREDIT, null)) }
    }

    @Test
    fun catalogCodecRoundTripsAndDefaults() {
        val details = CommercialDetails(sku = "ART-1", family = "Bebidas", brand = " Sol ", template = AttributeTemplate.values().last(),
            attributes = mapOf("Talla" to "M"), minimumMicro = 5000, isBundle = true, searchAliases = listOf("cafe"), barcode = "750")
        val back = CatalogCodec.decode(CatalogCodec.encode(details), "ART-1", "750", true)
        // The brand comes back trimmed, and legacySkuAlias is empty when the stored sku matches
        // the one passed in.
        assertEquals(details.copy(brand = "Sol", legacySkuAlias = ""), back)
        val empty = CatalogCodec.decode("", "S", "", false)
        // An empty payload falls back to a minimum of 3000 micro units and uses the passed sku, S,
        // as the legacy alias.
        assertEquals(3000L, empty.minimumMicro)
        assertEquals("S", empty.legacySkuAlias)
        // An unknown template name falls back to GENERAL.
        assertEquals(AttributeTemplate.GENERAL, CatalogCodec.decode("{\"template\":\"NOPE\"}", "S", "", false).template)
    }
}
