/*
 * Checks a signup form in a fixed order and returns the first failing Spanish message, or null
 * when every check passes. Password strength comes from newPasswordValidationError, and the
 * department list must be loaded before the location checks.
 */
package com.quameria.businessstarter.auth

/** Client-side registration validation. */
fun registrationValidationError(
  input: RegistrationInput,
  confirmation: String,
  departments: List<GeoDepartment>,
): String? = when {
  input.fullName.isBlank() -> "Escribe tu nombre completo."
  input.fullName.trim().length > 200 -> "El nombre admite hasta 200 caracteres."
  !Regex("""^[^\s@]+@[^\s@]+\.[^\s@]+$""").matches(input.email.trim()) -> "Ingresá un correo válido."
  newPasswordValidationError(input.password) != null -> newPasswordValidationError(input.password)
  confirmation.isEmpty() || input.password != confirmation -> "Las contraseñas no coinciden."
  departments.isEmpty() -> "Cargá los departamentos y distritos para continuar."
  departments.none { it.code == input.departmentCode } -> "Seleccioná tu departamento."
  else -> {
    // This cannot throw, because the previous branch already excluded a missing code; if codes
    // repeat, the first match wins.
    val department = departments.first { it.code == input.departmentCode }
    if (department.districts.none { it.code == input.districtCode })
      "Seleccioná tu distrito."
    else null
  }
}
