package app.melvavik.feedtracer.scale

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject

internal fun Map<*, *>.jsObject(): JSObject = JSObject().also { result ->
    forEach { (rawKey, rawValue) ->
        val key = rawKey?.toString() ?: return@forEach
        result.put(key, rawValue.jsValue())
    }
}

/**
 * Nested maps, iterables and arrays convert recursively. Other values pass through unchanged.
 */
private fun Any?.jsValue(): Any? = when (this) {
    null -> null
    is Map<*, *> -> jsObject()
    is Iterable<*> -> JSArray(map { it.jsValue() })
    is Array<*> -> JSArray(map { it.jsValue() })
    else -> this
}

internal fun Throwable.asException(): Exception = this as? Exception
    ?: Exception(message ?: javaClass.simpleName, this)
