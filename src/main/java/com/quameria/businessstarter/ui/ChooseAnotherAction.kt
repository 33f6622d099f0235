/*
 * Wraps ten Compose state holders in a no-argument function object, so chooseAnother with these
 * exact states can be handed anywhere a () -> Unit is expected.
 */
package com.quameria.businessstarter.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Only references to the MutableState objects are stored, so invoke sees whatever values they hold
 * when it runs.
 */
private class ChooseAnotherAction(
    private val selected: MutableState<JSONObject?>,
    private val password: MutableState<String>,
    private val newPassword: MutableState<String>,
    private val confirmPassword: MutableState<String>,
    private val passwordChange: MutableState<Boolean>,
    private val challenge: MutableState<String>,
    private val code: MutableState<String>,
    private val recovery: MutableState<Boolean>,
    private val enrollment: MutableState<JSONObject?>,
    private val error: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Arguments follow constructor order.
        chooseAnother(
            selected,
            password,
            newPassword,
            confirmPassword,
            passwordChange,
            challenge,
            code,
            recovery,
            enrollment,
            error
        )
    }
}
