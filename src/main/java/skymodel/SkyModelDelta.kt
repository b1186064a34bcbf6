/*
 * A set of flags that SkyModel fills: setSize sets only resize, while update copies the context's
 * flags and attaches the context delta.
 */
package skymodel

import landscape.LandscapeContextDelta

/**
 * What changed in a sky model: the data of its onChange events.
 */
class SkyModelDelta {
    @JvmField var all = false
    @JvmField var resize = false
    @JvmField var light = false

    /**
     * The moment's change when the sun or the moon moved, else null.
     */
    @JvmField var astro: Any? = null
    /**
     * SkyModel.update leaves this null unless the context reports a weather change or a full
     * change.
     */
    @JvmField var weather: Weather? = null
    @JvmField var landscapeDelta: LandscapeContextDelta? = null

    class Weather {
        @JvmField var all = false
        @JvmField var sky = false

        /**
         * How the sky looks changed, not what it holds.
         */
        @JvmField var appearance = false
    }
}
