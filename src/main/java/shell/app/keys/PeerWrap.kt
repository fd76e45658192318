package shell.app.keys

/**
 * Seals a key for a peer device and opens keys sealed by one.
 */
interface PeerWrap {
    /** Seals [key] for the peer. */
    fun wrap(key: ByteArray): ByteArray

    /**
     * Opens [wrapped]. Null when it cannot be opened.
     */
    fun unwrap(wrapped: ByteArray): ByteArray?
}
