package com.cylerex.overlay.view
