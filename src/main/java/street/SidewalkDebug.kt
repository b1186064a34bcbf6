package street

import p5.Debug

/**
 * Whether the sidewalks show their marks: in development builds.
 */
fun isSidewalkDebugEnabled(): Boolean = Debug.development
