/*
 * Declares two empty classes that carry no state or behaviour of their own.
 */
package tiles

// A map's tile overlay and its options (maps.MapService).

class TileOverlay

class TileOverlayOptions
