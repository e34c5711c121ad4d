/*
 * Points discovery and the update check at the local machine, launches MainActivity under
 * Robolectric, then dumps the screen 40 times. At three seconds apart, that is about two minutes
 * of output.
 */
package id.web.aerostream.mobile

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app for a person to watch (README); not part of the test run. Prints the screen's texts every 3 s. */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun run() {
        // commit writes synchronously, so both addresses are stored before the activity starts and
        // reads them.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("AeroStreamPrefs", Context.MODE_PRIVATE).edit()
            .putString("discoveryAddress", "127.0.0.1").putString("updateUrl", "http://127.0.0.1:3000/update.json").commit()
        ActivityScenario.launch(MainActivity::class.java)
        repeat(40) {
            Thread.sleep(3000)
            compose.waitForIdle()
            // Collects every node that has a Text property and joins all their strings with " | "
            // into one line.
            println(compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
                .flatMap { it.config[SemanticsProperties.Text] }.joinToString(" | "))
        }
    }
}
