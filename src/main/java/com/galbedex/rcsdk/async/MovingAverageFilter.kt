package com.galbedex.rcsdk.async

/** Mean of the last window values, integer division. */
class MovingAverageFilter(private val window: Int) {
    private val values = ArrayDeque<Int>()
    private var sum = 0

    fun update(value: Int): Int {
        values.addLast(value)
        sum += value
        if (values.size > window) sum -= values.removeFirst()
        return sum / values.size
    }
}
