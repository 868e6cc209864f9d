package com.zenbevio.menu

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameActivityTest {

    @Test
    fun launcherStartAddsTheOverlayOnce() {
        System.setProperty("mods.url", "http://127.0.0.1:9/mods.json")
        val activity = launch()
        assertTrue(activity is GameActivity)
        val overlay = overlays(activity).single()
        println(describe(overlay))
        waitFor(3000) { false }
        println(describe(overlay))
    }
}
