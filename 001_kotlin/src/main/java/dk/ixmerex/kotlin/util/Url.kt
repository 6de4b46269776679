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
        // A piece without '=' throws, since indexOf returns -1; value follows the first '='.
        val name = param.substring(0, param.indexOf("="))
        val value = param.substring(param.indexOf("=") + 1)
        map[URLDecoder.decode(name, "UTF-8")] = URLDecoder.decode(value, "UTF-8")
    }
    return map
}
