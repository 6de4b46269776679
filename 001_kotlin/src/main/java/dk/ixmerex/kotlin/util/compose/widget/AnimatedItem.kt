package dk.ixmerex.kotlin.util.compose.widget

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.BasicText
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
    // The text shows at most limit lines; a new amount animates in over the old one.
    Row {
        BasicText(text = text, maxLines = limit)
        AnimatedContent(targetState = amount) { value ->
            BasicText(text = value.toString())
        }
    }
}
