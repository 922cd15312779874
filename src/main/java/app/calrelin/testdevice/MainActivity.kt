/*
 * Lets the phone act as BLE lamp A, BLE lamp B, or a controller that scans for lamps, connects and
 * drives them, with the choice kept in a Compose-backed mode. Both mode and permissionsOk are
 * snapshot state, so changing either recomposes the content set in onCreate. Until permissions
 * pass, only a grant button shows. After that, the mode picks the chooser, the lamp screen or the
 * controller screen. switchMode shuts down whatever the old mode was running before storing the
 * new one in the activity's preferences, and onDestroy tears everything down only when the
 * activity is finishing. The screens read StateFlows from LampPeripheral, LampController and
 * TestLog with lifecycle-aware collection.
 */
package app.calrelin.testdevice

import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Vstupný bod testovacej apky. Telefón sa správa ako BLE lampa A alebo B,
 * alebo ako ovládač, ktorý lampy hľadá, pripája sa k nim a ovláda ich.
 */
class MainActivity : ComponentActivity() {
    /**
     * LAMP is lamp A and NONE shows the chooser. Constant names are stored as strings in
     * preferences, so renaming one makes a stored value fail valueOf in onCreate, which then falls
     * back to NONE.
     */
    private enum class Mode { NONE, LAMP, LAMP_B, CONTROLLER }

    /**
     * Compose state, so every composable that reads mode (Header, the when in setContent, the lamp
     * getter) recomposes when it changes.
     */
    private var mode by mutableStateOf(Mode.NONE)
    /**
     * While false, the whole UI below the header is just the permission button.
     */
    private var permissionsOk by mutableStateOf(false)

    /**
     * Lazy, so the peripheral object is built on first access; it is given the application
     * context, not the activity.
     */
    private val lampA by lazy { LampPeripheral(applicationContext, Lamp.A) }

    private val lampB by lazy { LampPeripheral(applicationContext, Lamp.B) }

    /**
     * Also lazy; it is only created once the controller screen or onDestroy touches it.
     */
    private val controller by lazy { LampController(applicationContext) }

    /** Po odpovedi na žiadosť o oprávnenia znova overí, či sú udelené. */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // Ignores the per-permission result map and re-runs the same check used at startup, so
            // the gate depends on one rule only.
            permissionsOk = Lamp.hasPermissions(this)
        }

    /**
     * Only LAMP_B maps to lampB; every other mode, including NONE and CONTROLLER, yields lampA.
     * The result therefore depends on the current value of mode at the moment of the call.
     */
    private val lamp: LampPeripheral get() = when (mode) {
        Mode.LAMP_B -> lampB
        else -> lampA
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Checked before setContent so the first frame already shows the correct gate.
        permissionsOk = Lamp.hasPermissions(this)

        // Posledný zvolený mód si zapamätáme, aby po znovuotvorení apky
        // nebolo treba klikať znova.
        mode = runCatching {
            // A stored "LAMP_B" gives Mode.LAMP_B, while an unknown string such as "FOO" throws
            // IllegalArgumentException and runCatching turns it into NONE. A restored lamp mode is
            // not started here; LampScreen starts it on its first composition.
            Mode.valueOf(getPreferences(Context.MODE_PRIVATE).getString("mode", Mode.NONE.name)!!)
        }.getOrDefault(Mode.NONE)

        // Obrazovka počas behu aktivity nezhasne.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Everything below is driven by mode and permissionsOk, so no manual refresh is needed
        // after switchMode or the permission callback.
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .safeDrawingPadding()
                            .padding(horizontal = 16.dp),
                    ) {
                        Header()
                        // The permission check gates all three mode screens, including the
                        // chooser.
                        if (!permissionsOk) {
                            // Requests the set Lamp.permissions() returns; the result lands in
                            // permissionLauncher's callback.
                            Button(onClick = { permissionLauncher.launch(Lamp.permissions()) }) {
                                Text("Povoliť Bluetooth")
                            }
                        } else {
                            // LAMP and LAMP_B share one screen; the lamp getter decides which
                            // peripheral that screen talks to.
                            when (mode) {
                                Mode.NONE -> ModeChooser()
                                Mode.LAMP, Mode.LAMP_B -> LampScreen()
                                Mode.CONTROLLER -> ControllerScreen()
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // Ak sa aktivita naozaj zatvára (nie len rotuje), ukonči Bluetooth
        // stav, nech sa nezanechá pripojenie alebo advertisement.
        if (isFinishing) {
            // Both lamps are stopped regardless of which one ran, since the current mode alone
            // does not say whether the other was used earlier.
            lampA.stop()
            lampB.stop()
            controller.disconnect()
        }
        // Teardown runs before super.onDestroy so the Bluetooth objects are released while the
        // activity is still in a valid state.
        super.onDestroy()
    }

    /**
     * Prepne aktuálny mód a uloží výber. Predtým zastaví lampu alebo odpojí
     * ovládač podľa doterajšieho módu.
     */
    private fun switchMode(to: Mode) {
        // These checks must come before mode is reassigned, because the lamp getter reads mode.
        // Going from LAMP_B to NONE, lamp is lampB only while mode still says LAMP_B; after the
        // assignment it would resolve to lampA.
        if (mode == Mode.LAMP || mode == Mode.LAMP_B) lamp.stop()
        if (mode == Mode.CONTROLLER) controller.disconnect()
        // The preference write uses apply, so it is saved asynchronously and does not block the
        // click.
        mode = to
        getPreferences(Context.MODE_PRIVATE).edit().putString("mode", to.name).apply()
    }

    /** Nadpis podľa módu a tlačidlo na návrat k voľbe módu. */
    @Composable
    private fun Header() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title follows mode and updates on every mode change.
            val title = when (mode) {
                Mode.NONE -> "BLX Lampa"
                Mode.LAMP -> "BLX Lampa A – zariadenie"
                Mode.LAMP_B -> "BLX Lampa B – zariadenie"
                Mode.CONTROLLER -> "BLX Lampa – ovládač"
            }
            Text(title, style = MaterialTheme.typography.titleLarge)
            if (mode != Mode.NONE) {
                // Going back to NONE passes through switchMode, so the running lamp is stopped or
                // the controller disconnected.
                OutlinedButton(onClick = { switchMode(Mode.NONE) }) { Text("Zmeniť mód") }
            }
        }
    }

    // ── Voľba módu ───────────────────────────────────────────────────────

    /** Tri klikateľné karty: lampa A, lampa B a ovládač. */
    @Composable
    private fun ModeChooser() {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                "Testovacie BLE zariadenie pre CalreLin. Vyber, " +
                    "čo bude tento telefón robiť:"
            )
            Card(
                modifier = Modifier.fillMaxWidth().clickable {
                    // switchMode runs first so that lamp already resolves to lamp A when start is
                    // called.
                    switchMode(Mode.LAMP)
                    lamp.start()
                },
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("BLX Lampa A – zariadenie", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Hlavné zariadenie. Tento telefón bude vysielať ako lampa A. " +
                            "Možno ho ovládať aj vypínačom na obrazovke.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        "Kliknite pre výber",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            Card(
                modifier = Modifier.fillMaxWidth().clickable {
                    // Same order as above, so lamp resolves to lampB only after mode becomes
                    // LAMP_B.
                    switchMode(Mode.LAMP_B)
                    lamp.start()
                },
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("BLX Lampa B – zariadenie", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Druhé zariadenie. Tento telefón bude vysielať ako lampa B.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        "Kliknite pre výber",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            Card(
                modifier = Modifier.fillMaxWidth().clickable {
                    // No start call here; the controller stays idle until the scan button on its
                    // screen is pressed.
                    switchMode(Mode.CONTROLLER)
                },
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Ovládač (centrál)", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Tvári sa ako mobilná app; nájde lampy (A a B) a vie sa k nim pripojiť.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        "Kliknite pre výber",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }
    }

    // ── Lampa ────────────────────────────────────────────────────────────

    /** Stav lampy, ťukateľná lampa, tlačidlo a posledná prijatá správa. */
    @Composable
    private fun LampScreen() {
        // Each flow is collected only while the lifecycle is at least STARTED, and each new value
        // recomposes this screen.
        val on by lamp.on.collectAsStateWithLifecycle()
        val presses by lamp.presses.collectAsStateWithLifecycle()
        val message by lamp.message.collectAsStateWithLifecycle()
        val clients by lamp.clients.collectAsStateWithLifecycle()
        val advertising by lamp.advertising.collectAsStateWithLifecycle()

        // Spustí lampu len pri prvom vykreslení obrazovky.
        remember { lamp.start(); true }

        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Shows whether the lamp is advertising and how many controllers are connected, taken
            // from the size of the clients collection.
            Text(
                "${if (advertising) "📡 vysiela" else "⏳ nevysiela"} · pripojené ovládače: ${clients.size}",
                fontSize = 14.sp,
            )

            Box(
                modifier = Modifier
                    .size(220.dp)
                    .clip(CircleShape)
                    .background(Color(if (on) lamp.spec.color else 0xFF37474FL))
                    .clickable { lamp.toggleLocally() },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (on) "ZAPNUTÁ" else "VYPNUTÁ",
                    color = if (on) Color.Black else Color.White,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Text("Ťukni na lampu = prepnutie priamo na zariadení (pošle notifikáciu)", fontSize = 12.sp)

            // The label shows the presses value from the lamp, so it updates only when that flow
            // emits a new count.
            Button(onClick = { lamp.pressButton() }) { Text("Stlačiť tlačidlo (${presses}×)") }
            // An empty message hides the line entirely instead of showing empty quotes.
            if (message.isNotEmpty()) Text("Správa: „$message“", fontSize = 18.sp, fontWeight = FontWeight.Medium)

            LogView()
        }
    }

    // ── Ovládač: sken, výber lampy A/B, stavy, ovládanie ───────────────────────────

    /**
     * Bez pripojenia zobrazí hľadanie a nájdené lampy; po pripojení stav
     * lampy a ovládanie.
     */
    @Composable
    private fun ControllerScreen() {
        // The connectedTo value decides which half of the screen is shown; the other flows fill in
        // status details.
        val scanning by controller.scanning.collectAsStateWithLifecycle()
        val found by controller.found.collectAsStateWithLifecycle()
        val connectedTo by controller.connectedTo.collectAsStateWithLifecycle()
        val on by controller.on.collectAsStateWithLifecycle()
        val presses by controller.presses.collectAsStateWithLifecycle()
        val latency by controller.lastLatencyMs.collectAsStateWithLifecycle()

        // The draft survives recomposition but is lost when ControllerScreen leaves composition,
        // for example on a mode switch.
        var text by remember { mutableStateOf("Ahoj z diaľky") }

        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A null connectedTo means no link, so the scan list is shown instead of the controls.
            if (connectedTo == null) {
                // One button both starts and stops scanning, depending on the current scanning
                // value.
                Button(onClick = { if (scanning) controller.stopScan() else controller.scan() }) {
                    Text(if (scanning) "Hľadám… (zastaviť)" else "Hľadať lampy")
                }
                // Appears only when at least two lamps are in the found map.
                if (found.size > 1) {
                    Text(
                        "Našli sa viaceré lampy: skutočná aj virtuálna (cez CalreLin). " +
                            "Líšia sa adresou.",
                        fontSize = 12.sp,
                    )
                }
                // Strongest signal first: RSSI is negative dBm, so -45 sorts above -70. The list
                // is re-sorted on every recomposition.
                found.values.sortedByDescending { it.rssi }.forEach { f ->
                    Card(
                        Modifier
                            .fillMaxWidth()
                            .clickable { controller.connect(f) },
                    ) {
                        Column(Modifier.padding(12.dp)) {
                            // Lamp B gets its own marker; every other spec gets the bulb.
                            val prefix = if (f.spec == Lamp.B) "🔵" else "💡"
                            Text("$prefix ${f.spec.label}", fontWeight = FontWeight.Bold)
                            Text("${f.address} · ${f.rssi} dBm · ťukni na pripojenie", fontSize = 12.sp)
                        }
                    }
                }
            } else {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The label comes from controller.spec and the address from connectedTo.
                        Text("Pripojené: ${controller.spec.label} · $connectedTo", fontWeight = FontWeight.Bold)
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            Box(
                                modifier = Modifier
                                    .size(48.dp)
                                    .clip(CircleShape)
                                    .background(
                                        Color(
                                            when (on) {
                                                // on is nullable: null (state not read yet) is drawn
                                                // the same as off, but its text below differs.
                                                true -> controller.spec.color
                                                false -> 0xFF37474FL
                                                null -> 0xFF37474FL
                                            },
                                        ),
                                    ),
                            )
                            Text(
                                when (on) {
                                    true -> "Svetlo ZAPNUTÉ"
                                    false -> "Svetlo VYPNUTÉ"
                                    null -> "Stav neznámy"
                                },
                                fontSize = 18.sp,
                            )
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(onClick = { controller.setLight(true) }) { Text("Zapnúť") }
                            Button(onClick = { controller.setLight(false) }) { Text("Vypnúť") }
                            OutlinedButton(onClick = { controller.readState() }) { Text("Načítať stav") }
                        }
                        // Shows a dash until the first measured latency arrives.
                        Text("Odozva posledného príkazu: ${latency?.let { "$it ms" } ?: "–"}", fontSize = 13.sp)
                        Text("Stlačenia tlačidla na lampe: ${presses ?: "–"}", fontSize = 13.sp)
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedTextField(
                                value = text,
                                onValueChange = { text = it.take(60) },
                                modifier = Modifier.weight(1f),
                                label = { Text("Správa") },
                                singleLine = true,
                            )
                            // Sends whatever the field holds right now, including the default
                            // greeting if it was never edited.
                            Button(onClick = { controller.sendMessage(text) }) { Text("Poslať") }
                        }
                        // After disconnect, the screen goes back to the scan view once connectedTo
                        // becomes null.
                        OutlinedButton(onClick = { controller.disconnect() }) { Text("Odpojiť") }
                    }
                }
            }

            LogView()
        }
    }

    /** Riadky z [TestLog], najnovšie hore. */
    @Composable
    private fun LogView() {
        // The log is shared by the lamp and controller screens, so it shows the same lines in both
        // modes.
        val lines by TestLog.lines.collectAsStateWithLifecycle()
        Spacer(Modifier.height(4.dp))
        // The fixed 260 dp height keeps the log scrolling inside its own box instead of growing
        // the surrounding column.
        LazyColumn(Modifier.fillMaxWidth().height(260.dp)) {
            // The list is reversed so the newest line is drawn at the top; this makes a new
            // reversed list on every recomposition.
            items(lines.reversed()) { line ->
                Text(line, fontSize = 12.sp)
            }
        }
    }
}
