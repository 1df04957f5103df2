package io.glide.fieldagent.module.main

/**
 * Routes of the sheet-based MainScreen overload: Home under the sheet, History and Settings in it.
 */
enum class Screen {
    Home,
    History,
    Settings
}
