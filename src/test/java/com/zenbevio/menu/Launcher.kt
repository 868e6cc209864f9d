package com.zenbevio.menu

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The start command's run (start.sh): starts the launcher's activity, lets the overlay load the list and prints what it shows.
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun start() {
        val activity = launch().get()
        val overlay = overlays(activity).single()
        val icon = views(overlay).filterIsInstance<android.widget.ImageView>().single()
        waitFor { describe(overlay).contains("list: ") || describe(overlay).contains("Refresh") }
        waitFor(3000) { icon.drawable != null }
        println("Mods from " + System.getProperty("mods.url", "the default address") + ":\n" + describe(overlay))
    }
}
