package com.talletec.seekerconnect.reactnative

import androidx.compose.runtime.Composable
import app.ui.components.SeekerConnectDialogs

/** What the module puts in the activity: the wallet dialogs over the module's shared state. */
internal object DialogContent {
    fun content(): @Composable () -> Unit = { SeekerConnectDialogs(SeekerConnectModule.dialogs) }
}
