package com.quameria.businessstarter.shared

/** Immutable monetary value represented as whole cents. */
@JvmInline
value class MoneyCents(val value: Long) {
    operator fun plus(other: MoneyCents) = MoneyCents(value + other.value)
    operator fun minus(other: MoneyCents) = MoneyCents(value - other.value)
    /**
     * Long arithmetic without range checks, so results past Long limits wrap.
     */
    fun timesWhole(qty: Long) = MoneyCents(value * qty)
}
