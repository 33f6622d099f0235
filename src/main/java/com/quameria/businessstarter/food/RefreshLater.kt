/*
 * Calls refreshNow directly with the same identity, generation and serial.
 */
package com.quameria.businessstarter.food

internal suspend fun FoodController.refreshLater(
    who: FoodIdentity,
    generation: Long,
    serial: Long
) {
    refreshNow(who, generation, serial)
}
