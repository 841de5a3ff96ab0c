package app.text

import androidx.compose.runtime.State

import android.graphics.Typeface

private class TypefaceSnapshot(
    private val fontState: State<Any?>,
    private val parent: TypefaceSnapshot?
) {
    // Value seen at construction; later values are compared by identity
    private val resolvedValue: Any? = fontState.value

    /**
     * The cast fails if the captured value is not a Typeface.
     */
    val typeface: Typeface
        get() = resolvedValue as Typeface

    /**
     * The snapshot is stale if its own value changed or any ancestor is stale.
     */
    fun isStale(): Boolean = fontState.value !== resolvedValue || (parent?.isStale() ?: false)
}
