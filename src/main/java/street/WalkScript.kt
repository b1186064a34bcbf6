package street

import man.Man
import script.WaitScript

/**
 * The wait of a man on the sidewalk before he walks on.
 */
class WalkScript(val man: Man) : WaitScript(0L)
