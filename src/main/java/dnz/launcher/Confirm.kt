/*
 * Bundles a confirmation prompt's title, body, button label and the action to run on acceptance.
 */
package dnz.launcher

data class Confirm(
    val title: String,
    val body: String,
    val button: String,
    val onConfirm: () -> Unit,
)
