/*
 * Coerces loosely typed values into a requested type, falling back to a caller-supplied default
 * when the runtime type is not handled or a string fails to parse. Each parser dispatches on the
 * receiver's type with when, so Long, Short and other types go to the default. The receiver-less
 * versions below also accept null.
 */
package com.brabezo.nscreen.android.util

import android.text.Editable

/**
 * Wraps the text in a new Editable, the type EditText-style APIs use.
 */
fun String.toEditable(): Editable =  Editable.Factory.getInstance().newEditable(this)


/**
 * Generic parser for anything to primitive int
 */
fun Any.parseInt(defaultValue: Int = -1): Int {
    // Math.round rounds halves upward, so 2.5 gives 3 and -2.5 gives -2; the Double result is a
    // Long that toInt truncates to 32 bits.
    return when(this) {
        is Int -> this
        is Double -> Math.round(this).toInt()
        is Float -> Math.round(this).toInt()
        is String -> {
            try {
                // "3.7" gives 4; "abc" throws NumberFormatException and yields defaultValue.
                Math.round(this.toDouble()).toInt()
            } catch (e: Exception) {
                e.printStackTrace()
                defaultValue
            }
        }
        else -> defaultValue
    }
}

/**
 * Generic parser for anything to primitive double
 */
fun Any.parseDouble(defaultValue: Double = -1.0): Double {
    return when(this) {
        is Int -> this.toDouble()
        is Double -> this
        is Float -> this.toDouble()
        is String -> {
            try {
                // Accepts forms such as "1e3" as well as "NaN" and "Infinity".
                this.toDouble()
            } catch (e: Exception) {
                e.printStackTrace()
                defaultValue
            }
        }
        else -> defaultValue
    }
}

/**
 * Generic parser for anything to primitive float
 */
fun Any.parseFloat(defaultValue: Float = -1f): Float {
    return when(this) {
        is Int -> this.toFloat()
        is Double -> this.toFloat()
        is Float -> this
        is String -> {
            try {
                this.toFloat()
            } catch (e: Exception) {
                e.printStackTrace()
                defaultValue
            }
        }
        else -> defaultValue
    }
}

/**
 * Generic parser for anything to string
 */
fun Any.parseString(defaultValue: String = ""): String {
    // A Boolean receiver is not converted and yields defaultValue.
    return when(this) {
        is Int -> this.toString()
        is Double -> this.toString()
        is Float -> this.toString()
        is String -> this
        else -> defaultValue
    }
}

fun Any.parseBoolean(defaultValue: Boolean = false): Boolean {
    // A string other than "true", ignoring case, gives false rather than defaultValue; the number
    // 1 gives defaultValue.
    return when(this) {
        is String -> this.toBoolean()
        is Boolean -> this
        else -> defaultValue
    }
}

/**
 * Receiver-less forms for values that may be null: null gives defaultValue.
 */
@JvmName("parseIntOrDefault")
fun parseInt(value: Any?, defaultValue: Int = -1): Int = value?.parseInt(defaultValue) ?: defaultValue

/**
 * Distinct JVM names keep these from clashing with the extensions, which compile to the same
 * static signatures.
 */
@JvmName("parseStringOrDefault")
fun parseString(value: Any?, defaultValue: String = ""): String = value?.parseString(defaultValue) ?: defaultValue

@JvmName("parseBooleanOrDefault")
fun parseBoolean(value: Any?, defaultValue: Boolean = false): Boolean = value?.parseBoolean(defaultValue) ?: defaultValue
