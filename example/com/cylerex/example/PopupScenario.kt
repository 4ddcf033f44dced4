package com.cylerex.example

/** The popup part of the example host's run (filled in by its job). */
fun runPopupScenario(host: ExampleHostActivity) {
}
