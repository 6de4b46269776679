/*
 * Holds the window's height and width in both pixels and density-independent dp.
 */
package dk.ixmerex.kotlin.compose

import androidx.compose.ui.unit.Dp

data class ScreenSizeInfo(
    val heightPx: Int,
    val widthPx: Int,
    val heightDp: Dp,
    val widthDp: Dp,
)
