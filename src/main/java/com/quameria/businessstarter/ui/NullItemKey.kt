/*
 * A function object that ignores its argument and always returns null.
 */
package com.quameria.businessstarter.ui

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
