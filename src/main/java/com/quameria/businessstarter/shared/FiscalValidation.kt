/*
 * Checks a fiscal profile for a formal account and returns one Spanish message per blank required
 * field. An empty list means the profile passes.
 */
package com.quameria.businessstarter.shared

object FiscalValidation {

    /**
     * isBlank also rejects whitespace-only values.
     */
    fun validateFormal(profile: FiscalProfile): List<String> = buildList {
        if (profile.legalName.isBlank()) {
            add("El nombre legal es obligatorio.")
        }
        if (profile.nit.isBlank()) {
            add("El NIT es obligatorio para una cuenta marcada como formal.")
        }
        if (profile.economicActivityName.isBlank()) {
            add("La actividad económica es obligatoria.")
        }
        if (profile.fiscalAddress.isBlank()) {
            add("La dirección fiscal es obligatoria.")
        }
        if (profile.email.isBlank()) {
            add("El correo del negocio es obligatorio.")
        }
    }
}
