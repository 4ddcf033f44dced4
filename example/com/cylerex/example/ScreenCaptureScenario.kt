package com.cylerex.example

/** The screencapture part of the example host's run (filled in by its job). */
fun runScreenCaptureScenario(host: ExampleHostActivity) {
}
