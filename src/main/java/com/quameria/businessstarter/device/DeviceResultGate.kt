/*
 * Tracks one pending device request by key; an empty key means none is pending.
 */
package com.quameria.businessstarter.device

internal object DeviceResultGate {
    fun canLaunch(active: String): Boolean = active.isEmpty()

    fun accepts(active: String, expected: String): Boolean =
        active == expected && expected.isNotEmpty()
}
