/*
 * Boolean node, written in canonical output as the bare literal true or false.
 */
package shell.protocol.json

data class JBool(val value: Boolean) : Json
