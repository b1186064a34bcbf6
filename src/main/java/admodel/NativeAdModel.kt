package admodel

/**
 * A native ad's content, as the network hands it out.
 */
class NativeAdModel
