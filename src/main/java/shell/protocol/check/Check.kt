package shell.protocol.check

/**
 * A gate: when [ok] is false it throws [CheckError] named [name], unless that name is listed in
 * [Checks.off].
 */
fun check(ok: Boolean, name: String) {
    // A listed name lets a failing check pass without error.
    if (!ok && name !in Checks.off) throw CheckError(name)
}
