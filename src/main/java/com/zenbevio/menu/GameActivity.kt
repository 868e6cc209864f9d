/*
 * Builds a full-screen overlay window over the game activity that lists mods from a remote JSON
 * file and lets the user download one. createOverlayIfNeeded constructs the view tree once, calls
 * loadMods, and adds the root to the WindowManager. loadMods fetches and parses the list on an IO
 * coroutine, then switches to the main thread to fill the list, the detail panel and the error
 * layout. Picking a mod rebinds the download button to that mod. A finished download is passed to
 * q_2(this).c and then hides the overlay; hideOverlay and showOverlay detach and re-attach the
 * same root view.
 */
package com.zenbevio.menu

import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.mojang.minecraftpe.MainActivity
import com.mojang.minecraftpe.q_2
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import overlay.OverlayHelper

/**
 * The overlay views are created only in createOverlayIfNeeded, so the lateinit view fields must
 * not be read before that method has run.
 */
class GameActivity : MainActivity() {

    /**
     * This field is created in onCreate and used with !! in onPause and onResume, which relies on
     * onCreate having run first.
     */
    private var overlayHelper: OverlayHelper? = null
    private lateinit var wm: WindowManager
    /**
     * A null value here means the overlay has not been built yet; once it is set, it stays set,
     * and hiding the overlay only detaches it from the window.
     */
    private var overlayRoot: LinearLayout? = null
    private lateinit var modListView: ListView
    private lateinit var rightPanel: LinearLayout
    private lateinit var modTitle: TextView
    private lateinit var modDesc: TextView
    private lateinit var modAuthor: TextView
    private lateinit var downloadBtn: Button
    private lateinit var modIcon: ImageView
    private lateinit var errorLayout: LinearLayout
    private lateinit var contentView: View

    /**
     * Writes every non-null URI to standard output before passing it unchanged to the superclass.
     */
    override fun launchUri(uri: String?) {
        if (uri != null) {
            println(uri)
        }
        super.launchUri(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The helper and the window manager are set before super.onCreate, so they are already
        // available to anything the superclass triggers during creation.
        if (overlayHelper == null) {
            overlayHelper = OverlayHelper(this)
        }
        wm = windowManager
        super.onCreate(savedInstanceState)

    }

    override fun onPause() {
        super.onPause()
        overlayHelper!!.onPause()
    }

    override fun onResume() {
        super.onResume()
        overlayHelper!!.onResume()
    }

    fun createOverlayIfNeeded() {
        // Guards against building a second view tree and window if the method is called again.
        if (overlayRoot != null) return

        overlayRoot = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#06402B"))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        // Height 0 with weight 1 makes this row take all the vertical space the Play button, added
        // later, does not use.
        val mainLayout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
            // The top padding is 22% of the screen height; for example, 1080 px becomes (1080 *
            // 0.22).toInt() = 237 px.
            val heightPx = (resources.displayMetrics.heightPixels * 0.22).toInt()
            setPadding(
                0,
                heightPx,
                0,
                0
            )
        }

        overlayRoot!!.addView(mainLayout)

        // Widths of 0 with weights 1 and 2 split the row so the list takes a third and the detail
        // panel takes two thirds.
        modListView = ListView(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        }
        mainLayout.addView(modListView)

        rightPanel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
            layoutParams =
                LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    2f
                )
        }
        mainLayout.addView(rightPanel)

        modTitle = TextView(this).apply {
            textSize = 22f
            setTextColor(Color.WHITE)
        }
        modDesc = TextView(this).apply {
            textSize = 16f
            setTextColor(Color.LTGRAY)
        }
        modAuthor = TextView(this).apply {
            textSize = 14f
            setTextColor(Color.GRAY)
        }
        // The button starts disabled and is only enabled once a mod is shown in the panel.
        downloadBtn = Button(this).apply {
            text = "DOWNLOAD"
            isEnabled = false
        }
        modIcon = ImageView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                400
            ).apply { topMargin = 16 }
            scaleType = ImageView.ScaleType.FIT_CENTER
        }

        rightPanel.addView(modTitle)
        rightPanel.addView(modDesc)
        rightPanel.addView(modAuthor)
        rightPanel.addView(downloadBtn)
        rightPanel.addView(modIcon)

        // The error layout shares the root with the main row, but it starts hidden, and loadMods
        // decides which of the two is visible.
        errorLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            visibility = View.GONE
        }
        overlayRoot!!.addView(errorLayout)

        val errorText = TextView(this).apply {
            textSize = 18f
            setTextColor(Color.RED)
            text = "Can not load mods, connect internet and reload for get new mods."
            gravity = Gravity.CENTER
        }

        val buttonRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        val refreshBtn = Button(this).apply { text = "Refresh" }
        val playNowBtn = Button(this).apply { text = "Play game now" }
        buttonRow.addView(refreshBtn)
        buttonRow.addView(playNowBtn)

        (refreshBtn.layoutParams as LinearLayout.LayoutParams).setMargins(0, 0, 16, 0)
        (playNowBtn.layoutParams as LinearLayout.LayoutParams).setMargins(16, 0, 0, 0)

        errorLayout.addView(errorText)
        errorLayout.addView(buttonRow)

        // The refresh button simply reruns loadMods, which clears the panel and fetches the list
        // again.
        refreshBtn.setOnClickListener { onRefreshClicked(it) }
        playNowBtn.setOnClickListener { onPlayNowClicked(it) }

        // This call must come after every view field it touches is assigned, and it runs before
        // the window is added; the results arrive later on the main thread.
        loadMods()

        val playBtn = Button(this).apply {
            text = "Play"
            setOnClickListener { onPlayClicked(it) }
        }
        val playBtnParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        playBtnParams.setMargins(0, 0, 0, 8)
        // Because the Play button is added after the weighted row, it sits at the bottom of the
        // overlay with an 8 px bottom margin.
        overlayRoot!!.addView(playBtn, playBtnParams)

        // TYPE_APPLICATION ties the window to this activity. FLAG_NOT_FOCUSABLE keeps key focus
        // off the overlay, while touches on its buttons still reach it.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        params.gravity = Gravity.TOP or Gravity.START
    
        // Once the root is added, its layoutParams become these window params, which showOverlay
        // reuses when it re-adds the view.
        wm.addView(overlayRoot, params)
    }

    /**
     * The view argument is ignored; every refresh starts a new fetch.
     */
    private fun onRefreshClicked(view: View) {
        loadMods()
    }

    // Clears the panels, fetches the mod list and shows it, or the error layout when nothing was loaded.
    private fun loadMods() {
        // Hiding and blanking everything first means a refresh never shows data from a previous
        // load while the new one is running.
        modListView.visibility = View.GONE
        rightPanel.visibility = View.GONE
        errorLayout.visibility = View.GONE
        downloadBtn.isEnabled = false
        modTitle.text = ""
        modDesc.text = ""
        modAuthor.text = ""
        modIcon.setImageDrawable(null)

        // The network read happens off the main thread; any failure is swallowed, which leaves
        // modList null.
        CoroutineScope(Dispatchers.IO).launch {
            var modList: List<Map<String, String>>? = null
            try {
                // The URL can be overridden with the mods.url system property; otherwise the
                // built-in default is used.
                val url = URL(System.getProperty("mods.url", "https://gitlab.example/modder/menu-mods/-/raw/main/mods.json"))
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.requestMethod = "GET"
                conn.connect()
                // Only an HTTP 200 response is parsed. Any other status leaves modList null, so
                // the error layout is shown.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8), DEFAULT_BUFFER_SIZE)
                    val text = reader.use { it.readText() }
                    val json = JSONArray(text)
                    val list = ArrayList<Map<String, String>>()
                    for (i in 0 until json.length()) {
                        val obj = json.getJSONObject(i)
                        // Missing keys become empty strings; for example, {"name":"A"} gives desc,
                        // author, icon and download all as "".
                        list.add(
                            mapOf(
                                "name" to obj.optString("name", ""),
                                "desc" to obj.optString("desc", ""),
                                "author" to obj.optString("author", ""),
                                "icon" to obj.optString("icon", ""),
                                "download" to obj.optString("download", "")
                            )
                        )
                    }
                    modList = list
                }
                // This call is skipped when parsing or reading throws, because the exception jumps
                // straight to the empty catch.
                conn.disconnect()
            } catch (e: Exception) {}

            withContext(Dispatchers.Main) {
                // A null list (failed fetch) and an empty array are treated the same way, by
                // showing the error layout.
                if (!modList.isNullOrEmpty()) {
                    // The list shows only the mod names, in the same order as modList, so a row
                    // position indexes straight into modList.
                    val adapter = ArrayAdapter(
                        this@GameActivity,
                        android.R.layout.simple_list_item_1,
                        modList!!.map { it["name"] ?: "" })
                    modListView.adapter = adapter
                    modListView.visibility = View.VISIBLE
                    rightPanel.visibility = View.VISIBLE
                    errorLayout.visibility = View.GONE
                    // This one variable is captured by every listener that setupDownloadBtn
                    // installs during this load, so a new click can reach the job started by an
                    // earlier one.
                    var downloadJob: Job? = null

                    // Downloads the given mod's file into the cache dir and hands it over for installing.
                    fun setupDownloadBtn(mod: Map<String, String>) {
                        // Each call replaces the previous listener, so the button always downloads
                        // the mod most recently shown in the panel.
                        downloadBtn.setOnClickListener {
                            // This requests cancellation of any download already running before a
                            // new one starts or the empty-URL toast appears.
                            downloadJob?.cancel()
                            val url = mod["download"]
                            if (url.isNullOrEmpty()) {
                                Toast.makeText(this@GameActivity, "No file to download.", Toast.LENGTH_SHORT).show()
                            } else {
                                // The button stays disabled while a transfer is running, and its
                                // text shows the progress in place of the label.
                                downloadBtn.isEnabled = false
                                downloadBtn.text = "0%"
                                downloadJob = CoroutineScope(Dispatchers.IO).launch {
                                    try {
                                        val modUrl = URL(url)
                                        val conn = modUrl.openConnection() as HttpURLConnection
                                        conn.connectTimeout = 8000
                                        conn.readTimeout = 8000
                                        conn.requestMethod = "GET"
                                        conn.connect()
                                        // contentLength is -1 when the server sends no length, and
                                        // in that case no percentage is shown.
                                        val fileLength = conn.contentLength
                                        val input = conn.inputStream
                                        // The file is named after the text following the URL's
                                        // last slash and is written to cacheDir; a second download
                                        // with the same name overwrites it.
                                        val outFile = File(cacheDir, url.substringAfterLast('/'))
                                        var output: OutputStream? = null
                                        try {
                                            output = FileOutputStream(outFile)
                                            val buffer = ByteArray(4096)
                                            var total = 0L
                                            var count: Int
                                            // Starting at -1 makes the first computed percentage,
                                            // even 0, always update the button.
                                            var lastPercent = -1
                                            while (input.read(buffer).also { count = it } >= 0) {
                                                output.write(buffer, 0, count)
                                                total += count
                                                if (fileLength > 0) {
                                                    // For example, 8192 bytes of a 20000-byte file gives
                                                    // 8192 * 100 / 20000 = 40. The Long arithmetic keeps
                                                    // total * 100 from overflowing an Int.
                                                    val percent = (total * 100 / fileLength).toInt()
                                                    // Updating only when the whole-number percentage
                                                    // changes avoids a main-thread switch for every
                                                    // 4096-byte chunk.
                                                    if (percent != lastPercent) {
                                                        withContext(Dispatchers.Main) {
                                                            downloadBtn.text = "$percent%"
                                                        }
                                                        lastPercent = percent
                                                    }
                                                }
                                            }
                                            output.flush()
                                            // The button is reset before the file is passed to
                                            // q_2(this).c, and then the overlay is removed from
                                            // the window.
                                            withContext(Dispatchers.Main) {
                                                Toast.makeText(this@GameActivity, "Downloaded: ${outFile.name}", Toast.LENGTH_SHORT).show()
                                                downloadBtn.text = "DOWNLOAD"
                                                downloadBtn.isEnabled = true
                                                q_2(this@GameActivity).c(outFile)
                                                hideOverlay()
                                            }
                                        } catch (e: Exception) {
                                            withContext(Dispatchers.Main) {
                                                Toast.makeText(this@GameActivity, "Download error.", Toast.LENGTH_SHORT).show()
                                                downloadBtn.text = "DOWNLOAD"
                                                downloadBtn.isEnabled = true
                                            }
                                        } finally {
                                            // The output stream may still be null if opening the
                                            // file failed, hence the safe call. The input stream
                                            // and connection are closed on every path through the
                                            // inner try.
                                            output?.close()
                                            input.close()
                                            conn.disconnect()
                                        }
                                    } catch (e: Exception) {
                                        // This outer handler covers failures before the file is
                                        // opened, such as a malformed URL, a failed connection or
                                        // an error while getting the input stream.
                                        withContext(Dispatchers.Main) {
                                            Toast.makeText(this@GameActivity, "Download error.", Toast.LENGTH_SHORT).show()
                                            downloadBtn.text = "DOWNLOAD"
                                            downloadBtn.isEnabled = true
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Tapping a row fills the panel from modList at that position, loads the icon
                    // with Glide or clears it when it is empty, and rebinds the download button.
                    modListView.setOnItemClickListener { _, _, pos, _ ->
                        val selectedMod = modList!![pos]
                        modTitle.text = selectedMod["name"]
                        modDesc.text = selectedMod["desc"]
                        modAuthor.text = "Author: " + selectedMod["author"]
                        downloadBtn.isEnabled = true
                        if (!selectedMod["icon"].isNullOrEmpty()) {
                            Glide.with(this@GameActivity).load(selectedMod["icon"]!!)
                                .into(modIcon)
                        } else modIcon.setImageDrawable(null)
                        setupDownloadBtn(selectedMod)
                    }
                    // The first mod is shown by default. Index 0 is valid here because the list
                    // was checked to be non-empty above.
                    val selectedMod = modList!![0]
                    modTitle.text = selectedMod["name"]
                    modDesc.text = selectedMod["desc"]
                    modAuthor.text = "Author: " + selectedMod["author"]
                    downloadBtn.isEnabled = true
                    if (!selectedMod["icon"].isNullOrEmpty()) {
                        Glide.with(this@GameActivity).load(selectedMod["icon"]!!).into(modIcon)
                    } else modIcon.setImageDrawable(null)
                    setupDownloadBtn(selectedMod)
                } else {
                    // Hides the list and panel so only the error message and its buttons remain
                    // visible.
                    modListView.visibility = View.GONE
                    rightPanel.visibility = View.GONE
                    errorLayout.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * This button and the Play button both just remove the overlay; the game underneath keeps
     * running.
     */
    private fun onPlayNowClicked(view: View) {
        hideOverlay()
    }

    private fun onPlayClicked(view: View) {
        hideOverlay()
    }

    /**
     * The view is removed but overlayRoot is kept, so createOverlayIfNeeded will not rebuild it
     * and showOverlay can add it back.
     */
    fun hideOverlay() {
        overlayRoot?.let {
            // Checking the parent avoids removing a view that is not currently attached.
            if (it.parent != null) wm.removeView(it)
        }
    }

    /**
     * This does nothing until createOverlayIfNeeded has built the root.
     */
    fun showOverlay() {
        overlayRoot?.let {
            // Re-adds the view only when it is detached, reusing the window params it was first
            // added with, so calling this twice does not add it a second time.
            if (it.parent == null) wm.addView(it, it.layoutParams)
            it.visibility = View.VISIBLE
        }
    }

}
