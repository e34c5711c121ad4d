/*
 * Clears the keep-screen-on window flag when the Compose effect that returns this is disposed.
 */
package id.web.aerostream.mobile.ui

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class WindowFlagDisposable(val activity: Activity) : DisposableEffectResult {
    override fun dispose() {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
