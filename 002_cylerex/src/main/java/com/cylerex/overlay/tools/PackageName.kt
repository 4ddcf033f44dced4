package com.cylerex.overlay.tools

/**
 * A null name never matches the package white list.
 */
@JvmInline
value class PackageName(val name: String?)
