/*
 * Tests canonical JSON and the length-prefixed frames built on it. Canonical form sorts keys, uses
 * the fewest escapes and refuses any text not already in that form. Frames carry a four-byte
 * big-endian length and then the canonical body, and replies are matched to the id they answer.
 */
package shell.protocol

import java.io.ByteArrayInputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import shell.protocol.json.CanonicalError
import shell.protocol.json.JStr
import shell.protocol.json.arr
import shell.protocol.json.canonicalString
import shell.protocol.json.j
import shell.protocol.json.obj
import shell.protocol.json.parseCanonical
import shell.protocol.wire.Frames
import shell.protocol.wire.Reply

class JsonAndFramesTest {
    @Test
    fun canonicalFormSortsEscapesAndRefuses() {
        // Keys are given as b then a; the string mixes a quote, backslash, newline, control
        // character, slash and a non-ASCII letter.
        val v = obj("b" to 1.j, "a" to arr("x\"\\\n\u0001/é".j, true.j))
        // Keys come out sorted, quote, backslash and newline take short escapes, the control
        // character a six-character escape, and the slash and é stay literal.
        val text = "{\"a\":[\"x\\\"\\\\\\n\\u0001/é\",true],\"b\":1}"
        assertEquals(text, canonicalString(v))
        assertEquals(v, parseCanonical(text.toByteArray()))
        // Refused as not canonical: unsorted keys, whitespace, a duplicate key, a fraction, -0, an
        // escape for a plain A, and 2^53, where doubles stop holding every integer exactly.
        for (bad in listOf("{\"b\":1,\"a\":2}", "{ \"a\":1}", "{\"a\":1,\"a\":1}", "1.5", "-0", "\"\\u0041\"", "9007199254740992"))
            assertThrows(bad, CanonicalError::class.java) { parseCanonical(bad.toByteArray()) }
        // A lone surrogate cannot be written.
        assertThrows(CanonicalError::class.java) { canonicalString(JStr("\uD800")) }
        // A quoted string whose bytes are not valid UTF-8 is refused.
        assertThrows(CanonicalError::class.java) { parseCanonical(byteArrayOf(0x22, 0xC3.toByte(), 0x22)) }
    }

    @Test
    fun framesRefuseSizeAndCutsAndForeignReplyIds() {
        val frame = Frames.encode(obj("id" to 7.j, "ok" to true.j, "result" to obj()))
        // The canonical body {"id":7,"ok":true,"result":{}} is 30 characters long, so the header
        // reads 0, 0, 0, 30.
        assertArrayEquals(byteArrayOf(0, 0, 0, 30), frame.copyOfRange(0, 4))
        val read = Frames.read(ByteArrayInputStream(frame))!!
        // Id 7 matches and yields the result, and 8 is refused as reply-id.
        assertEquals(Reply.Ok(obj()), Frames.reply(read, 7))
        assertEquals("reply-id", assertThrows(Frames.Bad::class.java) { Frames.reply(read, 8) }.reason)
        assertEquals("frame-cut", assertThrows(Frames.Bad::class.java) {
            // A body one byte short is frame-cut, while an empty stream gives null.
            Frames.read(ByteArrayInputStream(frame.copyOf(frame.size - 1)))
        }.reason)
        assertNull(Frames.read(ByteArrayInputStream(ByteArray(0))))
        assertEquals("frame-size", assertThrows(Frames.Bad::class.java) {
            // A header announcing 0x00100001, or 1,048,577 bytes, is refused.
            Frames.read(ByteArrayInputStream(byteArrayOf(0, 0x10, 0, 1)))
        }.reason)
        assertEquals("frame-size", assertThrows(Frames.Bad::class.java) {
            // A string of MAX_FRAME characters encodes to MAX_FRAME plus two quotes, which is over
            // the limit.
            Frames.encode("x".repeat(Frames.MAX_FRAME).j)
        }.reason)
    }
}
