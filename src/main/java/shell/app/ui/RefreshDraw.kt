/*
 * Passes each possibly-null Json it receives on to HomeActivity.draw, as a callback.
 */
package shell.app.ui

import shell.protocol.json.Json

private class RefreshDraw(private val activity: HomeActivity) : (Json?) -> Unit {
    override fun invoke(json: Json?) = activity.draw(json)
}
