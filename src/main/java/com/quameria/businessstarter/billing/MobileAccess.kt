/*
 * Turns a BillingSubscription into access decisions and user-facing plan notices. Status checks go
 * through an uppercased copy of the status, so they ignore letter case, while access mode and plan
 * codes are compared exactly. isReadOnly feeds both allows and notice, and isErp feeds allows and
 * erpLinked. Dates arrive as strings: displayDate reformats them for text, and parseInstant turns
 * them into epoch milliseconds so notice can measure time left against sub.serverTime rather than
 * the device clock.
 */
package com.quameria.businessstarter.billing

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object MobileAccess {
    val erpPlans = setOf("EXPANDE", "EMPRENDE", "EMPRESA", "EMPRESA_PLUS", "EMPRESA_360")
    /**
     * Each ERP plan code with a LEGACY_ prefix; these count as ERP only with the channel.erp_web
     * capability (see isErp).
     */
    val legacyErpPlans = erpPlans.map { "LEGACY_$it" }.toSet()
    /**
     * Twelve codes: the five ERP plans, their five legacy forms, FREE and IMPULSA.
     */
    val supportedPlans = erpPlans + legacyErpPlans + setOf("FREE", "IMPULSA")
    /**
     * Any of these statuses makes isReadOnly true whatever the access mode.
     */
    private val inactive = setOf("EXPIRED", "INACTIVE", "CANCELLED", "CANCELED", "SUSPENDED", "PAUSED", "UNPAID")

    /**
     * Locale.ROOT keeps uppercasing independent of the device locale, so status checks match any
     * letter case.
     */
    private fun state(sub: BillingSubscription) = sub.status.uppercase(Locale.ROOT)
    /**
     * A null subscription yields false, since a null planCode is in neither set.
     */
    fun isErp(sub: BillingSubscription?): Boolean =
        sub?.planCode in erpPlans || (sub?.planCode in legacyErpPlans && sub?.capabilities?.contains("channel.erp_web") == true)

    fun isReadOnly(sub: BillingSubscription?): Boolean {
        if (sub == null) return false
        // && binds tighter than ||, so PAST_DUE or GRACE is read-only only when accessMode is not
        // FULL, while READ_ONLY mode or an inactive status is enough on its own.
        return sub.accessMode == "READ_ONLY" || state(sub) in inactive ||
            state(sub) in setOf("PAST_DUE", "GRACE") && sub.accessMode != "FULL"
    }

    fun allows(sub: BillingSubscription?, feature: MobileFeature): Boolean {
        if (sub == null || isReadOnly(sub) || sub.accessMode == "BASE") return false
        // Any status outside these five, including unrecognised ones, denies every feature.
        if (state(sub) !in setOf("ACTIVE", "TRIAL", "ONBOARDING", "GRACE", "PAST_DUE")) return false
        if (state(sub) in setOf("GRACE", "PAST_DUE") && sub.accessMode != "FULL") return false
        // A non-null capabilities set decides alone by the feature's capability code and skips the
        // plan-code fallback below; an empty set therefore denies everything.
        sub.capabilities?.let { return feature.capability in it }
        // Without capabilities, ERP-only features need an ERP plan and the rest also accept
        // IMPULSA, so FREE and other codes get nothing.
        return if (feature.erpOnly) isErp(sub) else sub.planCode == "IMPULSA" || isErp(sub)
    }

    fun notice(sub: BillingSubscription?): SubscriptionNotice {
        if (sub == null) {
            return SubscriptionNotice(SubscriptionPhase.UNKNOWN, "Consultando tu plan", "Necesitamos confirmar el estado del negocio para mostrar sus funciones.", "Consultar")
        }
        val s = state(sub)
        // paymentDueAt takes priority over periodEnd; end is empty when both are missing.
        val end = displayDate(sub.paymentDueAt ?: sub.periodEnd)
        return when {
            // Checked before isReadOnly because SUSPENDED is also an inactive status and would
            // otherwise produce the READ_ONLY notice.
            s == "SUSPENDED" -> SubscriptionNotice(
                SubscriptionPhase.SUSPENDED,
                "Acceso temporalmente limitado",
                "Consulta el estado de tu suscripción. Tu información permanece en el negocio.",
                "Revisar mi plan"
            )
            isReadOnly(sub) -> SubscriptionNotice(
                SubscriptionPhase.READ_ONLY,
                "Tu negocio está en modo consulta",
                "El acceso actual permite consultar la información guardada. Las funciones disponibles dependen del plan confirmado de tu negocio.",
                "Revisar mi plan"
            )
            // GRACE and PAST_DUE reach these branches only with accessMode FULL, since otherwise
            // isReadOnly matched above.
            s == "GRACE" -> SubscriptionNotice(
                SubscriptionPhase.GRACE,
                "Acceso temporal",
                sub.graceEndsAt?.let { "El acceso temporal autorizado termina el ${displayDate(it)}. Consulta el estado de tu plan." }
                    ?: "El servidor autorizó un acceso temporal. Consulta la fecha y condiciones de tu suscripción.",
                "Ver mi plan"
            )
            s == "PAST_DUE" -> SubscriptionNotice(
                SubscriptionPhase.PAST_DUE,
                "Consulta el estado de tu plan",
                "Tu suscripción necesita atención. El acceso disponible sigue las condiciones confirmadas de tu negocio.",
                "Ver mi plan"
            )
            sub.planCode == "FREE" -> SubscriptionNotice(
                SubscriptionPhase.FREE,
                "Todo gran negocio empieza aquí",
                "Tu plan Free está listo. Descubre Impulsa cuando necesites dar el siguiente paso.",
                "Conocer Impulsa"
            )
            else -> {
                val now = parseInstant(sub.serverTime)
                val due = parseInstant(sub.paymentDueAt ?: sub.periodEnd)
                // Both values must parse; a missing or unparseable serverTime or due date skips
                // the due-soon check.
                val remaining = if (now != null && due != null) due - now else null
                // Due within the next five days (inclusive)
                if (remaining != null && remaining >= 0L && remaining <= 5L * 24 * 60 * 60 * 1000L)
                    // The window is 432,000,000 ms: exactly that much remaining still gives
                    // DUE_SOON, one ms more falls through to the status check, and a due time
                    // already past never does.
                    SubscriptionNotice(SubscriptionPhase.DUE_SOON, "Tu próximo período está cerca", "Tu período actual termina el $end. Consulta los beneficios de tu plan.", "Ver mi plan")
                else if (s in setOf("ACTIVE", "TRIAL", "ONBOARDING"))
                    SubscriptionNotice(SubscriptionPhase.ACTIVE, "Tu plan está activo", if (end.isNotBlank()) "Período vigente hasta el $end." else "Las funciones disponibles dependen de tu plan y de tu rol.", null)
                else
                    SubscriptionNotice(SubscriptionPhase.UNKNOWN, "Estamos verificando tu suscripción", "Las funciones disponibles se confirman con el servidor.", "Consultar")
            }
        }
    }

    /** Dialog text for a feature the plan does not include. */
    fun copy(feature: MobileFeature) = SubscriptionNotice(SubscriptionPhase.FREE, feature.title, feature.description, "Ver Plan")

    /**
     * The second sentence matches the PAST_DUE notice text; agenda = true prepends the agenda
     * sentence.
     */
    fun planAttentionDetail(agenda: Boolean): String =
        (if (agenda) "La agenda queda en modo consulta. " else "") +
            "Tu suscripción necesita atención. El acceso disponible sigue las condiciones confirmadas de tu negocio."

    /**
     * True only for an ERP plan whose connection status is CONNECTED in any letter case and whose
     * organizationId equals the subscription's non-blank one; a null subscription or connection
     * gives false.
     */
    fun erpLinked(sub: BillingSubscription?) =
        sub?.erpConnection?.takeIf {
            isErp(sub) && it.status.uppercase(Locale.ROOT) == "CONNECTED" &&
                !sub.organizationId.isNullOrBlank() && it.organizationId == sub.organizationId
        } != null

    fun displayDate(value: String?): String {
        if (value.isNullOrBlank()) return ""
        val day = value.take(10)
        // Only the first ten characters are tested, so a full timestamp shows just its day as
        // DD/MM/YYYY; any other value is returned unchanged.
        return if (day.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) "${day.takeLast(2)}/${day.substring(5, 7)}/${day.take(4)}" else value
    }

    private fun parseInstant(value: String?): Long? {
        if (value.isNullOrBlank()) return null
        // Tried in order: seconds with offset, milliseconds with offset, then date only read as
        // UTC midnight; DateFormat.parse need not consume the whole string, so a timestamp fitting
        // neither full pattern may still be read by its date prefix.
        val patterns = listOf("yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd")
        // Parsing is strict, each failure is swallowed before the next pattern is tried, and null
        // results when none fits; a fresh formatter per attempt keeps SimpleDateFormat instances
        // unshared between calls.
        return patterns.firstNotNullOfOrNull { pattern ->
            runCatching { SimpleDateFormat(pattern, Locale.US).apply { isLenient = false; timeZone = TimeZone.getTimeZone("UTC") }.parse(value)?.time }.getOrNull()
        }
    }
}
