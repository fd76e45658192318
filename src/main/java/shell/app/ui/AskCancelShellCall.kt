/*
 * Wraps a Shell as a (String, Json) -> Reply function that forwards each call unchanged.
 */
package shell.app.ui

import shell.app.Shell
import shell.protocol.json.Json
import shell.protocol.wire.Reply

private class AskCancelShellCall(private val shell: Shell) : (String, Json) -> Reply {
    override fun invoke(name: String, json: Json): Reply = shell.call(name, json)
}
