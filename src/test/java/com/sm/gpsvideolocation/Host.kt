package com.sm.gpsvideolocation

import androidx.core.content.FileProvider

/**
 * The host's part: FileProvider keeps the roots it found first for the whole process, while under
 * Robolectric every test gets other folders, so a test that hands out file URIs clears them first.
 */
fun forgetFileProviderRoots() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}
