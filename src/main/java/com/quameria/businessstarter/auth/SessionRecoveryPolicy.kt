/*
 * Turns backend status and error codes into client decisions: whether a 401 means the session
 * itself was invalidated, which Spanish message to show, and which recovery action to offer. It
 * also checks new-password strength, which registration validation reuses. Each function is pure
 * and compares codes case-sensitively, so a code is only recognised in the exact spelling listed.
 */
package com.quameria.businessstarter.auth

/** Distinguishes invalid credentials from a successfully revoked/replaced session. */
fun sessionInvalidatedBy(status: Int, code: String): Boolean = status == 401 &&
  code in setOf(
    "session_invalid",
    "session_replaced",
    "IAM_SESSION_REVOKED",
    "IAM_SESSION_EXPIRED",
    "IAM_SESSION_REPLACED",
    "IAM_SESSION_LIMIT_EXCEEDED",
  )

/** Checks a new password's length, uppercase letter and special character. */
fun newPasswordValidationError(password: String): String? = when {
  // Length counts UTF-16 chars, and both 8 and 256 are accepted; a 7-char password stops here
  // before the other rules run.
  password.length !in 8..256 -> "Usa de 8 a 256 caracteres."
  password.none(Char::isUpperCase) -> "Incluye al menos una letra mayúscula."
  // A special character is anything that is not a letter, digit or whitespace, so "Abcdefg1" fails
  // and "Abcdefg1!" passes.
  password.all { it.isLetterOrDigit() || it.isWhitespace() } ->
    "Incluye al menos un carácter especial, por ejemplo !, @ o #."
  else -> null
}

/** Labels low-level IAM and licensing failures for users. */
fun accessFailureMessage(code: String, fallback: String): String = when (code) {
  "access_denied",
  "IAM_ACCOUNT_DISABLED",
  -> "Tu cuenta no tiene acceso activo a este negocio. Solicita al administrador que revise tu acceso."
  "IAM_MFA_CODE_INVALID" ->
    "Ese código no es válido. Revisa tu autenticador y vuelve a intentar."
  "IAM_MFA_CODE_REPLAY" ->
    "Ese código ya se utilizó. Espera el siguiente código de tu autenticador."
  "IAM_MFA_REQUIRED",
  "IAM_STEP_UP_REQUIRED",
  -> "Verifica tu identidad con tu autenticador para abrir el negocio."
  "IAM_MFA_REQUIRED_BY_ORGANIZATION" ->
    "Tu organización requiere la verificación en dos pasos."
  "IAM_REAUTHENTICATION_REQUIRED" ->
    "Confirma tu contraseña para configurar el autenticador."
  "password_change_required" ->
    "Actualiza tu contraseña desde tu cuenta QuameRia y vuelve a iniciar sesión."
  "OPERATION_UPDATE_IN_PROGRESS" ->
    "QuameRia se está actualizando. Espera unos instantes y vuelve a intentar."
  "SUBSCRIPTION_PAST_DUE",
  "SUBSCRIPTION_SUSPENDED",
  -> "El plan necesita regularización. Puedes revisar tu suscripción y conservar tus datos."
  "IAM_POLICY_CONTEXT_REQUIRED",
  "ENTITLEMENT_CONTEXT_REQUIRED",
  -> "La configuración de acceso de este negocio necesita revisión. Tus datos siguen conservados."
  "LICENSE_CLASS_REQUIRED",
  "LICENSE_CLASS_NOT_AVAILABLE_ON_PLAN",
  "LICENSE_SEAT_LIMIT_REACHED",
  -> "Tu cuenta inició sesión, pero necesita una licencia compatible con sus roles. El administrador puede revisarla en Usuarios y roles."
  else -> fallback
}

/** Picks the recovery action for an access failure code, if any. */
fun accessRecoveryMode(code: String): String? = when {
  code in setOf("IAM_MFA_REQUIRED", "IAM_STEP_UP_REQUIRED") -> "VERIFY_IDENTITY"
  // The prefix match covers any LICENSE_ code, including codes that accessFailureMessage does not
  // list.
  code.startsWith("LICENSE_") -> "REVIEW_LICENSE"
  // IAM_PERMISSION_DENIED and IAM_SCOPE_VIOLATION map to REVIEW_ACCESS here, although
  // accessFailureMessage shows the caller's fallback text for them.
  code in setOf("IAM_ACCOUNT_DISABLED", "access_denied", "ENTITLEMENT_CONTEXT_REQUIRED", "IAM_POLICY_CONTEXT_REQUIRED", "IAM_PERMISSION_DENIED", "IAM_SCOPE_VIOLATION", "password_change_required") -> "REVIEW_ACCESS"
  else -> null
}
