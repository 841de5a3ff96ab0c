/*
 * Holds one observable Compose state for the UI, which is either a cancellable operation in
 * progress or the error code of the last failure.
 */
package app.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import seeker.model.ErrorHandler
import seeker.model.SeekerException

class ConnectStateHolder() : ErrorHandler {
  var state by mutableStateOf<State?>(null)

  override fun track(cancel: () -> Unit): () -> Unit {
    val cancelState = State.CancelState(cancel)
    this.state = cancelState
    // The returned callback clears the state only if it still holds this call's CancelState, so a
    // later track or error isn't wiped out.
    return { if (this.state === cancelState) this.state = null }

  }

  override fun onError(error: SeekerException) {
    this.state = State.ErrorState(error.code)
  }

  /**
   * Dismissing a tracked operation runs its cancel callback before clearing.
   */
  fun dismiss() {
    (this.state as? State.CancelState)?.also { it.cancel() }
    this.state = null
  }

  interface State {
    class CancelState(val cancel: () -> Unit) : State
    class ErrorState(val code: SeekerException.ErrorCode) : State
  }
}
