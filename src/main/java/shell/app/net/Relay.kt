package shell.app.net

import java.io.IOException
import shell.protocol.device.Refused
import shell.protocol.json.Json

/** The relay: a queue that is posted to and read forward. */
interface Relay {
  @Throws(IOException::class, Refused::class)
  fun post(to: String, body: Json): Long
  /** Every item after AFTER. */
  @Throws(IOException::class, Refused::class)
  fun read(after: Long): List<Item>
  /**
   * n is the position that read's AFTER is compared against.
   */
  class Item(val n: Long, val to: String, val body: Json)
}
