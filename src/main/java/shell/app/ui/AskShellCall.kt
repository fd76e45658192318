/*
 * Exposes Shell.call as a plain function value; name and Json pass through untouched.
 */
package shell.app.ui

import shell.app.Shell
import shell.protocol.json.Json
import shell.protocol.wire.Reply

private class AskShellCall(private val shell: Shell) : (String, Json) -> Reply {
    override fun invoke(name: String, json: Json): Reply = shell.call(name, json)
}
