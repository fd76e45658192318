package shell.protocol.device

/** Where the device's state lives between runs. */
interface StateStore {
    /**
     * Null stands for no stored state, and callers must handle it.
     */
    fun read(): ByteArray?
    fun write(bytes: ByteArray)
}
