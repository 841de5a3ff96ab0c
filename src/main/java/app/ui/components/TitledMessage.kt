/*
 * Holds a message's title and body together with a declined flag, all read-only.
 */
package app.ui.components

class TitledMessage(val title: String, val body: String, val declined: Boolean) {
}
