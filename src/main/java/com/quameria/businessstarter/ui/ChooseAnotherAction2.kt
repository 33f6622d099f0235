/*
 * Holds the same ten MutableState objects as a function object whose invoke forwards them to
 * chooseAnother.
 */
package com.quameria.businessstarter.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Only the state objects are kept, not snapshots of their values, so chooseAnother reads whatever
 * they hold at invocation time.
 */
private class ChooseAnotherAction2(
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
        // Parameter order must match chooseAnother's signature.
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
