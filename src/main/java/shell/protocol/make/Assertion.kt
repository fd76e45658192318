package shell.protocol.make

/** One signed assertion and the credential that signed it. */
class Assertion(val cred: ByteArray, val authData: ByteArray, val sig: ByteArray)
