package math

import android.content.Context

/**
 * Measures an ad's media in the context's display metrics.
 */
class MatrixUtils(private val context: Context)
