package w6

/**
 * The weighted chooser under the name the mushroom scene uses.
 */
typealias WeightedChoice<T> = util.WeightedChooser<T>
