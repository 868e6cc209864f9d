package com.zenbevio.menu

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

// Test helpers: the Android host's side of the app (the launcher's start, the main looper, the windows) and a mod server.

// Starts the package's MAIN/LAUNCHER activity as the launcher does and takes it to resumed and visible.
fun launch(): ActivityController<out Activity> {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
    return Robolectric.buildActivity(activityClass, intent).setup()
}

// The windows that the activity added beside its own.
fun overlays(activity: Activity): List<View> =
    Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views.filter { it !== activity.window.decorView }

// Runs the main looper until the condition holds or the time is up.
fun waitFor(millis: Long = 10000, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return true
        Thread.sleep(10)
    }
    return false
}

fun views(root: View): List<View> =
    listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

fun View.button(text: String): Button = views(this).filterIsInstance<Button>().first { it.text == text }

// What a person sees in the window, a line a view.
fun describe(root: View): String = views(root).filter { it.isShown && it.parent !is ListView }.mapNotNull {
    when (it) {
        is ListView -> "list: " + (0 until it.adapter.count).joinToString { i -> it.adapter.getItem(i).toString() }
        is Button -> "button: ${it.text} (${if (it.isEnabled) "enabled" else "disabled"})"
        is TextView -> "text: ${it.text}"
        is ImageView -> "icon: " + if (it.drawable != null) "set" else "none"
        else -> null
    }
}.joinToString("\n")

// A mod server on loopback: each path answers with its status and body, any other with 404.
class ModServer : AutoCloseable {
    val files = HashMap<String, Pair<Int, ByteArray>>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val (status, body) = files[exchange.requestURI.path] ?: (404 to ByteArray(0))
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}
