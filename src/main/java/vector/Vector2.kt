/*
 * Vector2 is another name for j6.Position; both name one type.
 */
package vector

typealias Vector2 = j6.Position
