/*
 * Keeps purchase credit terms inside the notes text. encode appends the terms as JSON between
 * START and END markers after the user's note, and decode splits that block off again to rebuild
 * the terms. supplierDefaults runs decode over stored credit purchases to find each supplier's
 * default days.
 */
package com.quameria.businessstarter.data

import android.database.sqlite.SQLiteDatabase
import com.quameria.businessstarter.shared.PaymentMethod
import org.json.JSONObject

object PurchaseCreditCodec {
    const val START = "[QUAMERIA_CREDIT_V1]"
    const val END = "[/QUAMERIA_CREDIT_V1]"

    fun encode(input: PurchaseInput): String {
        val note = input.notes.trim()
        val terms = input.creditTerms
        // Markers in the user's note would make decode misread the text, so they are rejected.
        require(START !in note && END !in note) { "Las notas contienen un marcador reservado. Escribe solamente la observación." }
        // Terms are allowed only on credit purchases.
        require(terms == null || input.paymentMethod == PaymentMethod.CREDIT) { "Una compra pagada no puede registrar un plazo de crédito." }
        val encoded = if (terms == null) {
            note
        } else {
            val canonical = JSONObject()
                .put("schema", 1)
                .put("basis", "DOCUMENT_DATE_CALENDAR_DAYS")
                .put("documentDate", terms.documentDate)
                .put("days", terms.days)
                .put("dueDate", terms.dueDate)
                .put("source", terms.source.name)
                .put("supplierDefaultDays", terms.supplierDefaultDays ?: JSONObject.NULL)
                .put("agreement", terms.agreement.trim())
            val metadata = "$START\n$canonical\n$END"
            // An empty note is dropped so the result starts with the block; note "x" gives "x", a
            // blank line, then the block.
            listOf(note, metadata).filter(String::isNotEmpty).joinToString("\n\n")
        }
        // The limit covers the note and the block together.
        require(encoded.length <= 4000) { "Las notas y el acuerdo de crédito exceden el tamaño permitido. Reduce la observación." }
        return encoded
    }

    fun decode(raw: String): DecodedCreditNote {
        val firstStart = raw.lastIndexOf(START)
        if (firstStart < 0) return DecodedCreditNote(raw)
        return try {
            // Together with lastIndexOf, this demands exactly one START and text that ends with
            // END, ignoring trailing whitespace.
            require(raw.trimEnd().endsWith(END) && raw.indexOf(START) == firstStart)
            val json = raw.substring(firstStart + START.length, raw.lastIndexOf(END)).trim()
            val value = JSONObject(json)
            // The schema value is compared with the boxed integer 1, so any other number type
            // fails.
            require(value.get("schema") == 1 && value.getString("basis") == "DOCUMENT_DATE_CALENDAR_DAYS")
            require(value.get("days") is Int)
            // A JSON null means no default; a non-integer value throws and ends in the issue
            // result.
            val defaultDays = value.takeIf { !it.isNull("supplierDefaultDays") }?.let {
                it.get("supplierDefaultDays") as? Int ?: error("default")
            }
            val terms = PurchaseCreditTerms(
                documentDate = value.getString("documentDate"),
                days = value.getInt("days"),
                source = CreditTermSource.valueOf(value.getString("source")),
                supplierDefaultDays = defaultDays,
                agreement = value.optString("agreement"),
                dueDate = value.getString("dueDate")
            )
            // The note is the text before START, with the separating blank line trimmed off.
            DecodedCreditNote(raw.substring(0, firstStart).trimEnd(), terms)
        } catch (e: Exception) {
            // On any failure the whole raw text is kept and no terms are returned.
            DecodedCreditNote(raw, issue = "La condición de crédito guardada requiere revisión; no se calculó un vencimiento alternativo.")
        }
    }

    fun supplierDefaults(db: SQLiteDatabase, organization: String): Map<String, Int> {
        return buildMap<String, Int> {
            db.rawQuery(
                "SELECT supplier_id,notes FROM purchases WHERE organization_id=? AND payment_method='CREDIT' AND supplier_id IS NOT NULL AND instr(notes,?)>0 ORDER BY created_at,id",
                arrayOf(organization, START)
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val terms = decode(cursor.getString(1)).terms
                    // Rows arrive oldest first, so the first defining purchase for each supplier
                    // wins and later ones with other days are ignored.
                    if (terms != null && terms.definesSupplierDefault && cursor.getString(0) !in this) {
                        this[cursor.getString(0)] = terms.days
                    }
                }
            }
        }
    }
}
