/*
 * Lets a Shell stand in for a (String, Json) -> Reply function by delegating to call.
 */
package shell.app.ui

import shell.app.Shell
import shell.protocol.json.Json
import shell.protocol.wire.Reply

private class CancelledCall(private val shell: Shell) : (String, Json) -> Reply {
    override fun invoke(name: String, json: Json): Reply = shell.call(name, json)
}
