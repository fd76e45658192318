package shell.protocol.wire

import shell.protocol.json.Json

/** The replies the server speaks: an answer, or a refusal carrying code, message, and stage. */
sealed interface Reply {
    data class Ok(val result: Json) : Reply

    /**
     * stage is null when the refusal carried none.
     */
    data class Failed(val code: String, val message: String, val stage: String? = null) : Reply
}
