package dk.ixmerex.kotlin.util.compose.widget

import androidx.compose.runtime.Composable

/**
 * Leaving out limit passes Int.MAX_VALUE.
 */
@Composable
fun AnimatedItem(
    text: String,
    amount: Long,
    limit: Int = Int.MAX_VALUE,
) {
}
