/*
 * Groups the factor id, secret and provisioning URI from one authenticator enrollment.
 */
package com.quameria.businessstarter.auth

data class AuthenticatorEnrollment(
    val factorId: String,
    val secret: String,
    val provisioningUri: String,
)
