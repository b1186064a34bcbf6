/*
 * Turns an Int into text by passing it to CharUtils.toText.
 */
package text

import util.CharUtils

/**
 * Text of values.
 */
object TextUtil {
    fun toText(value: Int): String = CharUtils.toText(value)
}
