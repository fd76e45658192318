/*
 * Object node; canonical output ignores map order and writes keys sorted by UTF-16 code unit.
 */
package shell.protocol.json

data class JObj(val members: Map<String, Json>) : Json
