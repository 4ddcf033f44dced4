package com.cylerex.example
fun runBubbleScenario(host: ExampleHostActivity) {
}
