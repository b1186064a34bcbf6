/*
 * Empty classes that only give the map types names; they hold no data and do nothing.
 */
package maps

// The types of the map back end's interface (MapService); no back end is in the program.

/** The map's UI settings. */
class DisplayObject

/** A camera position. */
class Container

class VisibleRegion

class MapProjection

class CameraUpdate

/** A marker. */
class Image

/** A marker's picture. */
class CustomDrawable
