package app.text

import androidx.compose.runtime.State

/** Gives the state that tells whether the font is loaded. */
interface FontStateProvider {
    fun getFontState(): State<Boolean>
}

/** A state that never changes: the font is loaded, or it never will be. */
class LoadedFontState(private val isLoaded: Boolean) : State<Boolean> {
    override val value: Boolean
        get() = isLoaded
}

/** The state used when no font can be loaded: always false. */
object FallbackFontState {
    private val notLoaded = LoadedFontState(isLoaded = false)

    fun get(): State<Boolean> = notLoaded
}
