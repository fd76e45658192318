// Stand-in for the NFC link to a YubiKey (hardware-key stand-in, see README): a Robolectric shadow
// of IsoDep that hands each APDU to the card whose tag it was made from, and its answer back.
package shell.stubs

import android.nfc.Tag
import android.nfc.tech.IsoDep
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBasicTagTechnology

@Implements(IsoDep::class)
class ShadowCardIsoDep : ShadowBasicTagTechnology() {
    private var tag: Tag? = null

    @Implementation
    protected fun __constructor__(tag: Tag) { this.tag = tag }

    @Implementation
    protected fun getTag(): Tag? = tag

    @Implementation
    protected fun reconnect() = connect()

    @Implementation
    protected fun setTimeout(timeout: Int) {}

    @Implementation
    protected fun getTimeout(): Int = 5000

    @Implementation
    protected fun getMaxTransceiveLength(): Int = 261

    @Implementation
    protected fun isExtendedLengthApduSupported(): Boolean = false

    @Implementation
    protected fun getHistoricalBytes(): ByteArray = ByteArray(0)

    @Implementation
    protected fun getHiLayerResponse(): ByteArray? = null

    @Implementation
    protected fun transceive(data: ByteArray): ByteArray {
        if (!isConnected()) throw IOException("not connected")
        val card = tag?.let { cards[key(it.id)] } ?: throw IOException("the key was taken away")
        return card.transceive(data)
    }

    companion object {
        /** The cards held to the phone, by the id of their tag. */
        val cards = ConcurrentHashMap<String, YubiKeyCard>()

        fun key(id: ByteArray): String = id.joinToString("") { "%02x".format(it) }
    }
}
