package shell.protocol.device

import shell.protocol.check.Proto
import shell.protocol.crypto.Signer

/**
 * A signer that, while [marked] says this machine is lost here, refuses to sign anything except a round fetch.
 */
class LostGuard(
    private val key: Signer,
    private val marked: () -> Boolean,
) : Signer {
    /** Thrown when signing is refused because this machine is marked lost here. */
    class Barred : Refused(LOST_HERE)

    override val public: ByteArray get() = key.public

    override fun sign(message: ByteArray): ByteArray {
        // The fetch check comes first, so a round fetch is signed even while marked lost, and
        // marked is not consulted for it.
        if (!fetch(message) && marked()) throw Barred()
        return key.sign(message)
    }

    companion object {
        const val LOST_HERE = "lost-here"
        /**
         * Built once with an empty payload, so that it is the prefix the signed bytes of every
         * round fetch start with.
         */
        private val FETCH = Proto.signedBytes(ByteArray(0), Proto.contextOf("round", "fetch"))

        /** Whether [message] starts with the signed bytes of a round fetch. */
        fun fetch(message: ByteArray): Boolean =
            message.size >= FETCH.size && message.copyOfRange(0, FETCH.size).contentEquals(FETCH)
    }
}
