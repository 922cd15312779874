/*
 * Keeps an append-only log in a StateFlow. update retries its copy-and-append atomically, so
 * concurrent callers don't drop each other's lines.
 */
package app.calrelin.testdevice

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** Záznam toho, čo lampa a ovládač robia, najstarší riadok prvý. Volá sa z ľubovoľného vlákna. */
object TestLog {
    private val _lines = MutableStateFlow<List<String>>(emptyList())
    val lines: StateFlow<List<String>> = _lines

    fun i(message: String) = _lines.update { it + message }
}
