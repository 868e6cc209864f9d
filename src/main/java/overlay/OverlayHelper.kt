package overlay

import android.os.Handler
import android.os.Looper
import com.zenbevio.menu.GameActivity

// Creates the activity's overlay once and shows it on the main thread after each resume.
class OverlayHelper(private val activity: GameActivity) {

    private val handler = Handler(Looper.getMainLooper())
    private val show = Runnable {
        activity.createOverlayIfNeeded()
        activity.showOverlay()
    }

    fun onResume() {
        handler.post(show)
    }

    fun onPause() {
        handler.removeCallbacks(show)
    }
}
