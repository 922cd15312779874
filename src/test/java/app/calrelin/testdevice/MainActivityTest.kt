/*
 * Checks MainActivity's outer flow without any Bluetooth traffic: the permission gate, the chooser
 * and its three cards, the mode surviving recreation, and the order of log lines.
 */
package app.calrelin.testdevice

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    /**
     * The chooser must appear only after granting, and the request must ask for exactly
     * Lamp.permissions() on this SDK.
     */
    @Test fun asksForBluetoothAndShowsTheChooserOnceGranted() {
        app.onNodeWithText("Povoliť Bluetooth").assertIsDisplayed()
        assertEquals(0, app.onAllNodes(hasText("Ovládač (centrál)")).fetchSemanticsNodes().size)
        app.allowBluetooth()
        assertArrayEquals(Lamp.permissions(), shadowOf(app.activity).lastRequestedPermission.requestedPermissions)
        app.onNodeWithText("Ovládač (centrál)").assertIsDisplayed()
        assertEquals(0, app.onAllNodes(hasText("Povoliť Bluetooth")).fetchSemanticsNodes().size)
    }

    /**
     * Each card opens a screen with its title and first control, and Zmeniť mód returns to the
     * chooser titled BLX Lampa.
     */
    @Test fun eachCardOpensItsScreenAndTheModeIsKept() {
        app.allowBluetooth()
        for ((card, title, shows) in listOf(
            Triple("BLX Lampa A – zariadenie", "BLX Lampa A – zariadenie", "Stlačiť tlačidlo (0×)"),
            Triple("BLX Lampa B – zariadenie", "BLX Lampa B – zariadenie", "Stlačiť tlačidlo (0×)"),
            Triple("Ovládač (centrál)", "BLX Lampa – ovládač", "Hľadať lampy"),
        )) {
            app.onNodeWithText(card).performClick()
            app.onNodeWithText(title).assertIsDisplayed()
            app.onNodeWithText(shows).assertIsDisplayed()
            app.onNodeWithText("Zmeniť mód").performClick()
            app.onNodeWithText("BLX Lampa").assertIsDisplayed()
        }
        app.onNodeWithText("Ovládač (centrál)").performClick()
        // Recreating the activity must keep the controller mode chosen before it.
        app.activityRule.scenario.recreate()
        app.onNodeWithText("BLX Lampa – ovládač").assertIsDisplayed()
        app.onNodeWithText("Hľadať lampy").assertIsDisplayed()
    }

    /**
     * TestLog stores the oldest line first, but the screen must list the newest on top.
     */
    @Test fun theLogShowsNewestLinesFirst() {
        app.allowBluetooth()
        app.onNodeWithText("Ovládač (centrál)").performClick()
        TestLog.i("log: prvý riadok")
        TestLog.i("log: druhý riadok")
        app.waitForIdle()
        val first = app.onNodeWithText("log: prvý riadok").fetchSemanticsNode().boundsInRoot.top
        val second = app.onNodeWithText("log: druhý riadok").fetchSemanticsNode().boundsInRoot.top
        assertTrue("newest line on top", second < first)
    }
}
