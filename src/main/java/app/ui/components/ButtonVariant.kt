package app.ui.components

/** What the button asks for, and the words it shows. */
enum class ButtonVariant(val label: String) {
    CONNECT("Connect"),
    SIGN_IN("Sign in"),
}
