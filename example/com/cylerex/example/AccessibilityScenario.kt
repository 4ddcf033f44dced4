package com.cylerex.example

/** The accessibility part of the example host's run (filled in by its job). */
fun runAccessibilityScenario(host: ExampleHostActivity) {
}
