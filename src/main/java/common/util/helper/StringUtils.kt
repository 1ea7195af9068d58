/*
 * Treats null and zero-length text alike; whitespace-only text counts as not empty.
 */
package common.util.helper

object StringUtils {
    fun isEmptyText(text: CharSequence?): Boolean = text.isNullOrEmpty()
}
