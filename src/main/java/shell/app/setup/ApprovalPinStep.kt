/*
 * A single-method check reporting whether an approval PIN step passed.
 */
package shell.app.setup

fun interface ApprovalPinStep {
    fun passed(): Boolean
}
