package app.landscape.pond

import parts.SpritePart

/**
 * The meadow behind the firs: the landscape's symbol "meadow", lit at its distance.
 */
class ResolutionSuffixes : SpritePart("meadow", 2000f)
