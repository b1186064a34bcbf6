/*
 * WeightedRandom is another name for WeightedChooser; both name one class.
 */
package w6

typealias WeightedRandom<T> = util.WeightedChooser<T>
