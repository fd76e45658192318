package shell.protocol.device

import shell.protocol.check.Card
import shell.protocol.json.JArr
import shell.protocol.json.JNull
import shell.protocol.json.Json
import shell.protocol.json.obj

/** The held card as it sits in `cards`: what was received, with absent
 * parts as null. */
fun heldCard(r: Card.Received): Json = obj(
    "request" to r.request,
    "challenge" to r.challenge,
    "reviews" to JArr(r.reviews),
    "change" to (r.change ?: JNull),
    "spec" to (r.spec ?: JNull)
)
