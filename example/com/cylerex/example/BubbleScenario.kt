package com.cylerex.example

/** The bubble part of the example host's run (filled in by its job). */
fun runBubbleScenario(host: ExampleHostActivity) {
}
