/*
 * Upper-cases only the first character and leaves the rest untouched, so "acme" becomes "Acme" and
 * "aCME" becomes "ACME".
 */
package vinyl

object Strings {

    fun capitalize(s: String): String = s.replaceFirstChar { it.uppercaseChar() }
}
