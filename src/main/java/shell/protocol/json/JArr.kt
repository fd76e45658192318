/*
 * Array node; canonical output keeps item order, and each array counts toward the 32-level nesting
 * limit.
 */
package shell.protocol.json

data class JArr(val items: List<Json>) : Json
