/*
 * Holds the fields entered for a new team member; the four separate name parts default to empty
 * strings.
 */
package com.quameria.businessstarter.auth

data class TeamMemberInput(
    val fullName: String,
    val email: String,
    val phone: String,
    val jobTitle: String,
    val homeAddress: String,
    val temporaryPassword: String,
    val role: String,
    val branchId: String,
    val firstName: String = "",
    val middleName: String = "",
    val firstSurname: String = "",
    val secondSurname: String = "",
)
