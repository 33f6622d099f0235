/*
 * Turns horizontal swipes into week changes. The drag offset builds up in the caller-owned
 * `dragDelegate`. When the drag ends, the offset is compared against ±38 and
 * `selectedWeekDelegate` steps by one if `homeCanMove` allows it. The offset always returns to
 * zero afterwards.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import java.time.LocalDate
import java.time.YearMonth

internal class HomeWeeklyDragHandler(
    private val month: YearMonth,
    private val today: LocalDate,
    private val dragDelegate: MutableFloatState,
    private val selectedWeekDelegate: MutableIntState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            // A swipe beyond 38 px moves to the next or previous week when allowed
            onDragEnd = {
                if (dragDelegate.floatValue < -38f && homeCanMove(selectedWeekDelegate.intValue, 1, month, today)) {
                    selectedWeekDelegate.intValue += 1
                    dragDelegate.floatValue = 0f
                    // Returning here skips the backward check, since the offset is already reset.
                    return@detectHorizontalDragGestures
                }
                if (dragDelegate.floatValue > 38f && homeCanMove(selectedWeekDelegate.intValue, -1, month, today)) {
                    selectedWeekDelegate.intValue -= 1
                }
                dragDelegate.floatValue = 0f
            },
            onDragCancel = { dragDelegate.floatValue = 0f },
            onHorizontalDrag = { change, amount ->
                dragDelegate.floatValue += amount
                change.consume()
            }
        )
    }
}
