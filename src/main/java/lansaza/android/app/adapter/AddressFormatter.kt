/*
 * String helpers for display text: title-casing space-separated words and prefixing a comma.
 */
package lansaza.android.app.adapter

import java.util.Locale

fun String.toTitleCase(): String {
    return this.split(" ").joinToString(" ") { s ->
        var ss = s.lowercase()
        if (ss.isNotEmpty()) {
            // Each word is lowercased first, so MARY-ANN becomes Mary-ann; empty pieces from
            // double spaces stay empty.
            ss = ss[0].let {
                if (it.isLowerCase()) {
                    it.titlecase(Locale.getDefault())
                } else it.toString()
            } + ss.substring(1)
        }
        ss
    }
}

fun String.prefixComma() = ", $this"
