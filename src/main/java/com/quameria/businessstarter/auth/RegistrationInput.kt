package com.quameria.businessstarter.auth

/**
 * Input for the self-serve owner signup flow.
 *
 * [fullName] defaults to the non-blank parts of
 * firstName/secondName/firstSurname/secondSurname joined with spaces.
 */
data class RegistrationInput(
  val firstName: String = "",
  val secondName: String = "",
  val firstSurname: String = "",
  val secondSurname: String = "",
  val email: String,
  val password: String,
  val departmentCode: String,
  val districtCode: String,
  val fullName: String = listOf(firstName, secondName, firstSurname, secondSurname)
    .filter(String::isNotBlank)
    .joinToString(" "),
)
