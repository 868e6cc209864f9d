/*
 * Launches the launcher's activity under Robolectric against a loopback ModServer whose list names
 * three mods: Red with an icon and a served archive, Blue with no icon and an unserved archive,
 * Green with no download address. The tests check that the overlay window survives pause, resume
 * and Play, read the overlay through describe, and follow downloads, failed list loads and the
 * launchUri hand-off. Most checks go through waitFor, which idles the main looper until the
 * expected view state appears.
 */
package com.zenbevio.menu

import android.content.Intent
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ListView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GameActivityTest {

    /**
     * JUnit builds the class anew for each test, so each test gets its own server on its own port.
     */
    private val server = ModServer()
    private val archive = File("stubs/modserver/red_blocks.mcpack").readBytes()
    /**
     * This is the describe output when the list cannot be used. The refresh test expects it after
     * a refused connection, a 500, a body that is not JSON and an empty array alike.
     */
    private val errorLayout = """
        text: Can not load mods, connect internet and reload for get new mods.
        button: Refresh (enabled)
        button: Play game now (enabled)
        button: Play (enabled)""".trimIndent()

    @Before
    fun serveMods() {
        server.files["/icon.png"] = 200 to File("stubs/modserver/red_square.png").readBytes()
        server.files["/red.mcpack"] = 200 to archive
        // Blue's archive path is never registered, so its download gets a 404. Green's empty
        // download address leads to the "No file to download." toast.
        server.files["/mods.json"] = 200 to """[
            {"name": "Red", "desc": "Red blocks", "author": "Ann", "icon": "${server.url}/icon.png", "download": "${server.url}/red.mcpack"},
            {"name": "Blue", "desc": "Blue sky", "author": "Ben", "icon": "", "download": "${server.url}/gone.mcpack"},
            {"name": "Green", "desc": "Green trees", "author": "Cleo", "icon": "${server.url}/icon.png", "download": ""}
        ]""".toByteArray()
        // Tests that change this property do it before launch or before a Refresh.
        System.setProperty("mods.url", "${server.url}/mods.json")
    }

    @After
    fun stopServer() {
        server.close()
        // Clearing the property keeps later tests from reaching this server after it stops.
        System.clearProperty("mods.url")
    }

    // The overlay of a launched activity once the list and the first mod's icon have loaded.
    private fun loaded(): View {
        // single() also asserts that exactly one window was added beside the activity's own.
        val overlay = overlays(launch().get()).single()
        // The icon address comes from the list, so "icon: set" means both the list and Red's icon
        // have arrived.
        assertTrue(waitFor { describe(overlay).contains("icon: set") })
        return overlay
    }

    private fun View.list() = views(this).filterIsInstance<ListView>().single()

    @Test
    fun launcherStartAddsTheOverlayOnce() {
        val activity = launch().get()
        assertTrue(activity is GameActivity)
        val overlay = overlays(activity).single()
        // The DOWNLOAD button's parent serves as the right panel, which must sit in the same
        // overlay as the list and Play.
        val rightPanel = overlay.button("DOWNLOAD").parent as View
        assertTrue(views(overlay).containsAll(listOf(overlay.list(), rightPanel, overlay.button("Play"))))
    }

    @Test
    fun pauseAndResumeAddNoSecondWindow() {
        val controller = launch()
        val overlay = overlays(controller.get()).single()
        controller.pause().resume()
        // The condition never holds, so this only idles the looper for 200 ms and lets any posted
        // show run.
        waitFor(200) { false }
        // The same view object comes back, so resume showed the existing overlay instead of adding
        // another window.
        assertSame(overlay, overlays(controller.get()).single())
        assertEquals(View.VISIBLE, overlay.visibility)
    }

    @Test
    fun pausedBeforeTheShowAddsNoWindow() {
        // Holding the looper keeps the show posted on resume from running, so pause can cancel it
        // first. Idling afterwards proves nothing was left queued.
        shadowOf(Looper.getMainLooper()).pause()
        val activity = Robolectric.buildActivity(GameActivity::class.java).create().start().resume().pause().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(overlays(activity).isEmpty())
    }

    @Test
    fun playRemovesTheOverlayWhileTheGameGoesOnAndTheNextResumeShowsItAgain() {
        val controller = launch()
        val activity = controller.get()
        val overlay = overlays(activity).single()
        overlay.button("Play").performClick()
        assertTrue(overlays(activity).isEmpty())
        // Play takes the overlay away, but the activity keeps running.
        assertFalse(activity.isFinishing)
        controller.pause().resume()
        assertTrue(waitFor { overlays(activity).singleOrNull() === overlay })
    }

    @Test
    fun listLoadsAndShowsTheFirstMod() {
        assertEquals("""
            list: Red, Blue, Green
            text: Red
            text: Red blocks
            text: Author: Ann
            button: DOWNLOAD (enabled)
            icon: set
            button: Play (enabled)""".trimIndent(), describe(loaded()))
    }

    @Test
    fun selectingAModShowsItsDetails() {
        val overlay = loaded()
        // Position 1 is Blue. Its empty icon address leaves the image unset, shown as "icon:
        // none".
        overlay.list().performItemClick(null, 1, 1)
        assertEquals("""
            list: Red, Blue, Green
            text: Blue
            text: Blue sky
            text: Author: Ben
            button: DOWNLOAD (enabled)
            icon: none
            button: Play (enabled)""".trimIndent(), describe(overlay))
    }

    @Test
    fun downloadingAModSavesItAndHandsItToTheGame() {
        val overlay = loaded()
        val download = overlay.button("DOWNLOAD")
        val shown = ArrayList<String>()
        // This records every text the DOWNLOAD button shows, so the progress steps can be checked.
        download.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { shown.add(s.toString()) }
        })
        download.performClick()
        assertTrue(waitFor { overlay.parent == null })
        // Only the first text, the one before last and the last are fixed: 0%, then 100%, then the
        // label again. The steps between are not checked.
        assertEquals(listOf("0%", "100%", "DOWNLOAD"), listOf(shown.first(), shown[shown.size - 2], shown.last()))
        // The file takes the last segment of the download address, red.mcpack, and lands under the
        // cache directory.
        val file = File(overlay.context.cacheDir, "red.mcpack")
        assertArrayEquals(archive, file.readBytes())
        assertEquals("Downloaded: red.mcpack", ShadowToast.getTextOfLatestToast())
        // The q_2 log line shows that the saved file's absolute path reached c(File).
        assertEquals("import " + file.absolutePath, ShadowLog.getLogsForTag("q_2").single().msg)
    }

    @Test
    fun downloadErrorsAreToldAndTheButtonComesBack() {
        val overlay = loaded()
        val download = overlay.button("DOWNLOAD")
        // Green, at position 2, has an empty download address, so its toast is checked at once
        // without waiting.
        overlay.list().performItemClick(null, 2, 2)
        download.performClick()
        assertEquals("No file to download.", ShadowToast.getTextOfLatestToast())
        overlay.list().performItemClick(null, 1, 1)
        download.performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Download error." })
        // Blue's 404 ends in the error toast, and the button returns to its label and is enabled
        // again.
        assertEquals("button: DOWNLOAD (enabled)", describe(download))
    }

    @Test
    fun aListThatCannotBeLoadedShowsTheErrorLayoutUntilRefreshLoadsIt() {
        val served = server.files.getValue("/mods.json")
        // A server closed right away leaves an address whose port refuses connections, so the
        // first load fails.
        System.setProperty("mods.url", ModServer().apply { close() }.url + "/mods.json")
        val overlay = overlays(launch().get()).single()
        assertTrue(waitFor { describe(overlay) == errorLayout })
        System.setProperty("mods.url", "${server.url}/mods.json")
        for (answer in listOf(500 to served.second, 200 to "not json".toByteArray(), 200 to "[]".toByteArray(), served)) {
            server.files["/mods.json"] = answer
            overlay.button("Refresh").performClick()
            // During a reload only Play is shown, so waiting for anything else waits for the
            // reload to end.
            assertTrue(waitFor { describe(overlay) != "button: Play (enabled)" })
            val shown = describe(overlay)
            if (answer === served) assertTrue(shown.startsWith("list: Red, Blue, Green")) else assertEquals(errorLayout, shown)
        }
    }

    @Test
    fun playGameNowHidesTheOverlay() {
        // With the list unregistered, the server answers 404, which also gives the error layout.
        server.files.remove("/mods.json")
        val overlay = overlays(launch().get()).single()
        assertTrue(waitFor { describe(overlay) == errorLayout })
        overlay.button("Play game now").performClick()
        // Play game now detaches the overlay without any looper idling.
        assertEquals(null, overlay.parent)
    }

    @Test
    fun launchUriPrintsTheUriAndHandsItToTheGame() {
        val activity = launch().get() as GameActivity
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out))
        try {
            activity.launchUri("https://example.org/mods")
        } finally {
            System.setOut(stdout)
        }
        assertEquals("https://example.org/mods", out.toString().trim())
        // A VIEW intent carrying the same uri shows the call went on to the base activity's
        // launchUri after printing.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.org/mods", started.dataString)
    }
}
