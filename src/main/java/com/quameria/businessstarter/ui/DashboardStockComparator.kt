/*
 * Orders values cast to ItemRecord by ascending stockMicro; other types throw ClassCastException.
 */
package com.quameria.businessstarter.ui

import com.quameria.businessstarter.data.ItemRecord

class DashboardStockComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((a as ItemRecord).stockMicro, (b as ItemRecord).stockMicro)
}
