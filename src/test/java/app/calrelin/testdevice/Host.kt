/*
 * Helpers shared by the Robolectric suites. allowBluetooth plays the user at the permission
 * prompt, and waitForText polls the Compose tree for text that other threads set.
 */
package app.calrelin.testdevice

import android.content.pm.PackageManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.robolectric.Shadows.shadowOf

/** The app under Robolectric, as MainActivity is launched by the launcher. */
typealias App = AndroidComposeTestRule<*, MainActivity>

/** Plays the user at the system prompt: taps "Povoliť Bluetooth" and grants what the app asked for. */
fun App.allowBluetooth() {
    onNodeWithText("Povoliť Bluetooth").performClick()
    val request = shadowOf(activity).lastRequestedPermission
    // Grants through the shadow application first, so checkSelfPermission agrees with the result
    // delivered below.
    shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
    activity.onRequestPermissionsResult(
        request.requestCode,
        request.requestedPermissions,
        IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
    )
    // Lets the screen recompose after the grant before the caller looks for the chooser.
    waitForIdle()
}

/** Waits until a node shows [text], for state that background threads change. */
fun App.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 5_000) = waitUntil(timeoutMillis) {
    onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
}
