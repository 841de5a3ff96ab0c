/*
 * Supplies a State<Boolean> that tracks whether the EmojiCompat font has loaded. The state is
 * built at construction if EmojiCompat is already configured. Otherwise it is built on the first
 * getFontState call after EmojiCompat becomes configured. Until then, getFontState returns
 * FallbackFontState.get() without caching it.
 */
package app.text

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.emoji2.text.EmojiCompat

private class EmojiFontProvider : FontStateProvider {
    
    private var fontState: State<Boolean>? = if (EmojiCompat.isConfigured()) {
        createFontState()
    } else {
        null
    }


    override fun getFontState(): State<Boolean> {
        return fontState ?: if (EmojiCompat.isConfigured()) {
            createFontState().also { fontState = it }
        } else {
            FallbackFontState.get()
        }
    }

    private fun createFontState(): State<Boolean> {
        val emojiCompat = EmojiCompat.get()
        return if (emojiCompat.loadState == EmojiCompat.LOAD_STATE_SUCCEEDED) {
            LoadedFontState(isLoaded = true)
        } else {
            val state = mutableStateOf(false)
            // The callback sets this state to true on success. On success or failure it also
            // replaces the provider's cached state, so later callers get the new object while
            // earlier holders keep this one.
            emojiCompat.registerInitCallback(FontLoadCallback(state, this))
            state
        }
    }

    private class FontLoadCallback(
        private val state: MutableState<Boolean>,
        private val provider: EmojiFontProvider
    ) : EmojiCompat.InitCallback() {
        override fun onFailed(throwable: Throwable?) {
            provider.fontState = FallbackFontState.get()
        }


        override fun onInitialized() {
            state.value = true
            provider.fontState = LoadedFontState(isLoaded = true)
        }


    }
}
