@file:JvmName("HexKt")

package shell.protocol.json

/**
 * The digits are lowercase, so hex built from this table is lowercase.
 */
val HEX_DIGITS = "0123456789abcdef".toCharArray()
