/*
 * Launches the app, grants Bluetooth at the prompt and prints every text in the semantics tree,
 * giving a quick look at the first screen.
 */
package app.calrelin.testdevice

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: Robolectric, the app's host here, launches MainActivity as Android's launcher does
 * (ACTION_MAIN, CATEGORY_LAUNCHER) on a phone-sized screen, the user grants Bluetooth at the prompt,
 * and the texts on the screen are printed. Run it with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        app.allowBluetooth()
        // A node can hold several text runs; each is printed on its own line, in tree order.
        app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println(it) }
    }
}
