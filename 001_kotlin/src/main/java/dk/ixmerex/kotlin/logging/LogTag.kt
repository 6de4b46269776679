package dk.ixmerex.kotlin.logging

fun tagFor(clazz: Any): String {
    val name = clazz::class.simpleName ?: ""
    val maxLength = 23 // Longer names are truncated to this length
    return if (name.length <= maxLength) name else name.substring(0, maxLength)
}

fun Any.tag(): String = tagFor(this)
