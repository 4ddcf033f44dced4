package com.cylerex.overlay.service

/**
 * A factory that creates the node set.
 */
internal object NodeRectSetFactory: () -> HashSet<String> {
    /**
     * Creates the node set.
     */
    override fun invoke(): HashSet<String> = HashSet()
}
