package scripts

/**
 * The wait script, with a delay that its caller picks at random.
 */
typealias RandomDelayScript = script.WaitScript
