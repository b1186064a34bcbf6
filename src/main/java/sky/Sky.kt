package sky

import landscape.LandscapeContext

/**
 * The sky of a landscape; its parts reach the landscape through [context].
 */
open class Sky(val context: LandscapeContext)
