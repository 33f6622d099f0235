/*
 * Validates a decoded billing response map and builds a BillingSubscription from it, throwing on
 * any missing, mistyped or out-of-range field. The private helpers read one key each: text
 * requires a non-blank string, optionalText gives null for blank or absent values, integer
 * bounds-checks whole numbers and objectAt requires a nested map. Plans FREE and IMPULSA are
 * treated as mobile plans with tighter limits on seats, users and quotas.
 */
package com.quameria.businessstarter.billing

object BillingContract {
    /**
     * Values are trimmed first, so "  " counts as missing, as does a non-string value such as a
     * number.
     */
    private fun text(map: Map<String, Any?>, key: String): String = (map[key] as? String)
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?: throw IllegalStateException("Respuesta del plan incompleta: $key.")

    private fun optionalText(map: Map<String, Any?>, key: String): String? = (map[key] as? String)
        ?.trim()
        ?.takeIf { it.isNotEmpty() }

    private fun integer(map: Map<String, Any?>, key: String, min: Long = 0L, max: Long = Long.MAX_VALUE): Long {
        val raw = map[key]
        // Only integral boxed types pass; a JSON number decoded as Double, such as 2.5, is
        // rejected even if it lies in range.
        require(raw is Byte || raw is Short || raw is Int || raw is Long) { "Respuesta del plan inválida: $key." }
        val value = (raw as Number).toLong()
        require(value in min..max) { "Respuesta del plan inválida: $key." }
        return value
    }

    @Suppress("UNCHECKED_CAST")
    private fun objectAt(map: Map<String, Any?>, key: String): Map<String, Any?> =
        map[key] as? Map<String, Any?> ?: throw IllegalStateException("Respuesta del plan incompleta: $key.")

    /**
     * Only a literal boolean true counts; the string "true" or an absent key gives false.
     */
    private fun ready(raw: Map<String, Any?>): Boolean = raw["providerReady"] == true

    fun subscription(raw: Map<String, Any?>, workspaceId: String): BillingSubscription {
        // Guards against a response for a different workspace being shown under this one.
        require(text(raw, "workspaceId") == workspaceId) { "La suscripción pertenece a otro negocio." }
        val entitlementMap = objectAt(raw, "entitlements")
        val planCode = text(raw, "planCode")
        require(planCode in MobileAccess.supportedPlans) { "Actualiza la aplicación para consultar este plan." }
        val mobilePlan = planCode in setOf("FREE", "IMPULSA")
        // An absent key gives null capabilities; a present key must hold a list of non-blank
        // strings, and duplicates collapse in the set.
        val capabilities = if (raw.containsKey("capabilities")) {
            val values = raw["capabilities"] as? List<*>
                ?: throw IllegalStateException("Los permisos del plan están incompletos.")
            require(values.all { it is String && it.isNotBlank() }) { "Los permisos del plan son inválidos." }
            @Suppress("UNCHECKED_CAST")
            values as List<String>
        } else {
            null
        }?.toSet()
        // The value is upper-cased before the check, so "read_only" is accepted and stored as
        // READ_ONLY.
        val accessMode = optionalText(raw, "accessMode")?.uppercase()?.also {
            require(it in setOf("FULL", "READ_ONLY", "BASE")) { "El modo de acceso no es compatible." }
        }
        val organizationId = optionalText(raw, "organizationId")
        val erpConnection = raw["erpConnection"]?.let { value ->
            val erp = objectAt(raw, "erpConnection")
            val erpOrganizationId = optionalText(erp, "organizationId")
            // A connection naming an organization must match the top-level one; with top-level
            // organizationId absent, any ERP organizationId fails.
            require(erpOrganizationId == null || erpOrganizationId == organizationId) {
                "La conexión ERP pertenece a otra organización."
            }
            BillingErpConnection(
                status = text(erp, "status"),
                organizationId = erpOrganizationId,
                sharedInventory = erp["sharedInventory"] == true,
                sharedSales = erp["sharedSales"] == true,
                fiscalEmission = erp["fiscalEmission"] == true,
            )
        }
        return BillingSubscription(
            workspaceId = workspaceId,
            planCode = planCode,
            planName = text(raw, "planName"),
            status = text(raw, "status"),
            periodEnd = optionalText(raw, "periodEnd"),
            additionalSeats = integer(raw, "additionalSeats", max = if (mobilePlan) 2 else Int.MAX_VALUE.toLong()).toInt(),
            entitlements = BillingEntitlements(
                maxUsers = integer(entitlementMap, "maxUsers", 1, if (mobilePlan) 6 else Int.MAX_VALUE.toLong()).toInt(),
                maxBranches = subscriptionQuota(entitlementMap, mobilePlan, "maxBranches"),
                maxWarehouses = subscriptionQuota(entitlementMap, mobilePlan, "maxWarehouses"),
                storageMb = integer(entitlementMap, "storageMb"),
                dteMonthly = subscriptionQuota(entitlementMap, mobilePlan, "dteMonthly"),
            ),
            providerReady = ready(raw),
            message = optionalText(raw, "message"),
            capabilities = capabilities,
            accessMode = accessMode,
            serverTime = optionalText(raw, "serverTime"),
            paymentDueAt = optionalText(raw, "paymentDueAt"),
            graceEndsAt = optionalText(raw, "graceEndsAt"),
            organizationId = organizationId,
            erpConnection = erpConnection,
        )
    }

    /**
     * The key must be present; a null value is returned as null only for non-mobile plans.
     */
    private fun subscriptionQuota(entitlements: Map<String, Any?>, mobilePlan: Boolean, key: String): Int? {
        require(entitlements.containsKey(key)) { "Respuesta de pagos incompleta: $key." }
        if (entitlements[key] == null) {
            require(!mobilePlan) { "El plan móvil necesita límites explícitos." }
            return null
        }
        // dteMonthly may be 0, while branch and warehouse quotas must be at least 1.
        val minimum = if (key == "dteMonthly") 0L else 1L
        return integer(entitlements, key, minimum, Int.MAX_VALUE.toLong()).toInt()
    }
}
