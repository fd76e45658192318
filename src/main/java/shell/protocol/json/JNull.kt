/*
 * Singleton null node, written in canonical output as the literal null.
 */
package shell.protocol.json

data object JNull : Json
