package com.cylerex.example
fun runPopupScenario(host: ExampleHostActivity) {
}
