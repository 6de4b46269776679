package dk.ixmerex.kotlin.util

import java.net.URLDecoder

internal fun String.ensureTrailingSlash(): String {
    return if (this.endsWith("/")) this else "$this/"
}

fun String.isDigitsOnly(): Boolean {
    return this.all { it.isDigit() }
}

fun String.isLetterDigitOrDash(): Boolean {
    return this.all { it.isLetterOrDigit() || it == '-' }
}

internal fun String.parseQuery(): Map<String, String> {
    // dropLastWhile drops trailing empty pieces, so "a=1&" gives one pair.
    val params = this.split("&".toRegex()).dropLastWhile {
        it.isEmpty()
    }.toTypedArray()
    val map = mutableMapOf<String, String>()
    for (param in params) {
        // An empty piece is skipped and a piece without '=' is a name with an empty value; value
        // follows the first '='.
        if (param.isEmpty()) continue
        val name = param.substringBefore("=")
        val value = param.substringAfter("=", "")
        map[URLDecoder.decode(name, "UTF-8")] = URLDecoder.decode(value, "UTF-8")
    }
    return map
}
