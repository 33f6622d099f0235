/*
 * Declares an empty class with no members, constructors or state.
 */
package com.quameria.businessstarter.food

class `FoodQuantity$$ExternalSyntheticBackportWithForwarding0`
