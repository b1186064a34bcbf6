/*
 * Fixed symbol names grouped into sets; main is the only set.
 */
package symbols

/**
 * The sets of symbols that street symbols show, by name.
 */
object SymbolSet {
    val main = listOf("star", "heart", "moon", "sun", "flower")
}
