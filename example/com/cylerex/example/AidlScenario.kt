package com.cylerex.example

/** The aidl part of the example host's run (filled in by its job). */
fun runAidlScenario(host: ExampleHostActivity) {
}
