/*
 * Sorts payable records by due-date string; a missing credit term or due date compares as
 * 9999-12-31.
 */
package com.quameria.businessstarter.ui

import com.quameria.businessstarter.data.PayableRecord
import kotlin.comparisons.compareValues

class DueDateComparator : Comparator<PayableRecord> {
    override fun compare(a: PayableRecord, b: PayableRecord): Int =
        compareValues(a.creditTerms?.dueDate ?: "9999-12-31", b.creditTerms?.dueDate ?: "9999-12-31")
}
