package com.elledex.pos

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in Robolectric, which stands in for the tablet: saves -Dpos.server as the settings
 * dialog does, launches MainActivity and prints the URL its WebView loaded. Run it with
 * `mvn test -Dtest=PosLauncher -Dpos.server=http://localhost:8080`.
 */
@RunWith(RobolectricTestRunner::class)
class PosLauncher {
    @Test
    fun start() {
        // Normalized as the settings dialog does, so a trailing slash gives no "//login.php".
        val server = normalize(System.getProperty("pos.server") ?: "http://localhost")
        // commit writes before returning, so the activity reads the address on its first load.
        RuntimeEnvironment.getApplication().getSharedPreferences("asypos_config", 0)
            .edit().putString("base_url", server).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("MainActivity loaded " + shadowOf(activity.binding.webView).lastLoadedUrl)
    }
}
