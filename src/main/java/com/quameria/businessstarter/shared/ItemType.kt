/*
 * Lists six item kinds; declaration order fixes each ordinal.
 */
package com.quameria.businessstarter.shared

enum class ItemType {
    MERCHANDISE,
    INPUT,
    PREPARED,
    PRODUCED,
    SERVICE,
    OPERATING_CONSUMABLE,
}
