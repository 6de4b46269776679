package dk.ixmerex.kotlin.math

fun percentage(value: Long, total: Long): Int {
    if (value == 0L || total == 0L) return 0
    // Use a double to avoid loss of precision
    val precision = 100.0
    // Round to the nearest whole number (ex. 9.7 becomes 10 instead of 9)
    val round = 0.5
    return (value * precision / total + round).toInt()
}

fun ratio(numerator: Long, denominator: Long): Float {
    if (numerator == 0L || denominator == 0L) return 0f
    return numerator.toFloat() / denominator.toFloat()
}
