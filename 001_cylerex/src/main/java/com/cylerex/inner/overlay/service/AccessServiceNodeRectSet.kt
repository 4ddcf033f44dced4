/*
 * Factory that creates the empty set AccessService uses for node keys.
 */
package com.cylerex.inner.overlay.service

internal val AccessServiceNodeRectSet = { HashSet<String>() }
