package shell.protocol.json

/**
 * A JSON value, constrained to canonical JSON: strings are any Unicode
 * without lone surrogates; an integer has |n| <= 2^53 - 1; no NaN, Infinity,
 * or non-integral number; no floats at all.
 */
sealed interface Json
