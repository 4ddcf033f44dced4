/*
 * Private singleton that returns a new empty HashSet of strings on each call.
 */
package com.cylerex.overlay.service

import java.util.HashSet

private object EmptyRectSetProvider : () -> HashSet<String> {
    override fun invoke(): HashSet<String> {
        return hashSetOf()
    }
}
