package shell.app.setup

import com.yubico.yubikit.core.smartcard.SmartCardConnection
import com.yubico.yubikit.piv.PivSession
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import shell.app.keys.DeviceKeys
import shell.app.nfc.KeyReset
import shell.app.nfc.KeySetup
import shell.app.nfc.ManagementKey
import shell.app.nfc.PivPolicy
import shell.app.nfc.SheetAOnKey
import shell.app.papers.KeystorePaperKey
import shell.app.papers.PaperWrap
import shell.app.papers.Papers
import shell.protocol.check.bytesOf
import shell.protocol.check.hwDistinct
import shell.protocol.check.hwShape
import shell.protocol.device.FileStateStore
import shell.protocol.device.Refused
import shell.protocol.device.StateStore
import shell.protocol.json.JArr
import shell.protocol.json.Json
import shell.protocol.json.canonicalBytes
import shell.protocol.json.get
import shell.protocol.json.list
import shell.protocol.json.parseCanonical
import shell.protocol.json.str

/**
 * The account-creation flow's [SetupKeys]. It keeps the stored hw entries in [store], seals the management keys and
 * the papers in [wrap], and puts Sheet A on the keys through [onKey]. [setUpKey] sets up a fresh key;
 * [setUpAfterReset] resumes the setup of a key whose reset was interrupted. A key whose name is already listed is
 * refused.
 *
 * The name of the key whose recovery PUK has not yet been read is kept in [pukFile]. A marker naming a listed key at
 * [recoverPuk] means that key's PUK was lost: the entry is removed and the name reported by [pukLost].
 *
 * On a device with a key already set up, a further key must use the same PIV PIN, confirmed against the first key
 * ([confirmPin]) before [setUpKey] accepts it.
 */
class FirstSetupKeys(
  private val store: StateStore,
  private val pukFile: File,
  private val wrap: PaperWrap,
  private val setup: KeySetup = KeySetup(),
  private val reset: KeyReset = KeyReset(),
  private val random: SecureRandom = SecureRandom(),
  private val onKey: SheetAOnKey = SheetAOnKey(),
) : SetupKeys {

  private var papers: Papers? = null

  /* The name of the key whose recovery PUK was lost, or null. */
  private var pukLost: String? = null

  /** The PIN every key on this device must share, kept in memory for the session. */
  private var samePin: PivPolicy.SamePin? = null

  /** Each key's management key, kept for the setup in this session. */
  private val management = mutableMapOf<String, ManagementKey>()

  /** Each key's Sheet A marker, kept for the setup in this session. */
  private val written = mutableMapOf<String, ByteArray>()

  /** The marker naming the key whose recovery PUK has not been read yet. */
  private val pukMarker = FileStateStore(pukFile)

  override fun unblockKey(connection: SmartCardConnection, index: Int, puk: CharArray, newPin: CharArray) {
    super.unblockKey(connection, index, puk, newPin)
  }

  /** Drop the key named by a leftover PUK marker from the stored hw and report its PUK as lost, then clear the
   *  marker. */
  override fun recoverPuk() {
    val lostName = pukMarker.read()?.toString(Charsets.UTF_8)
    // A marker naming no listed key means the entry was never stored, so there is nothing to
    // remove. The marker is cleared either way.
    if (lostName != null) {
      val items = hw().items
      if (items.any { it.get("name").str == lostName }) {
        store.write(canonicalBytes(JArr(items.filterNot { it.get("name").str == lostName })))
        pukLost = lostName
      }
      clearPuk()
    }
  }

  /** The name of the key whose recovery PUK was lost, if any. */
  override fun pukLost(): String? = pukLost

  /** Set up [name]'s key from scratch. */
  override fun setUpKey(connection: SmartCardConnection, name: String, pin: CharArray, approvalPin: CharArray): KeySetup.Ready = setUp(connection, name, pin, approvalPin, null)

  /** Resume, on a freshly reset key, the setup a reset of the same key interrupted. */
  override fun setUpAfterReset(connection: SmartCardConnection, name: String, serial: Long, pin: CharArray, approvalPin: CharArray): KeySetup.Ready = setUp(connection, name, pin, approvalPin, serial)

  private fun setUp(connection: SmartCardConnection, name: String, pin: CharArray, approvalPin: CharArray, resetFor: Long?): KeySetup.Ready {
    val hw = hw().items
    /* A first key sets the PIN every later key must share; a later key must match the confirmed one. */
    val adding = hw.isNotEmpty()
    // For a first key this is the new shared PIN; for a later key it is null once the PIN matched.
    // On any refusal here the caller's PIN is wiped before rethrowing.
    val proven = try {
      // An empty name, or one already listed, is refused before anything touches the key.
      if (name.isEmpty() || hw.any { it.get("name").str == name }) throw Refused("hw-name")
      if (adding) {
        (samePin ?: throw Refused("piv-pin-unconfirmed")).check(pin)
      }
      wrap.ready(!adding)
      if (!adding) PivPolicy.SamePin(pin, random) else null
    } catch (e: Exception) {
      pin.fill('\u0000')
      throw e
    }
    /* The key's management key is sealed under this record as soon as the setup has it. */
    val managementRecord = PaperWrap.management(name)
    val runSetup = {
      setup.run(connection, name, pin, approvalPin, hw.mapNotNull { bytesOf(it.get("fido").get("cred")) }) { key ->
        val packed = key.packed()
        // The packed management key is zeroed even when sealing it fails.
        try {
          wrap.keep(mapOf(managementRecord to packed))
        } finally {
          packed.fill(0)
        }
      }
    }
    val fresh = try {
      if (resetFor != null) {
        KeySetup.afterReset(connection, resetFor, reset, hw, runSetup)
      } else {
        try {
          runSetup()
        } catch (duplicate: KeySetup.NotFresh) {
          /* A key that is not fresh but already listed here is reported by its index. */
          throw listedAt(connection, hw)?.let { SetupKeys.Listed(it) } ?: duplicate
        }
      }
    } catch (e: Exception) {
      pin.fill('\u0000')
      proven?.clear()
      dropRecord(managementRecord, e)
      throw e
    }
    try {
      val candidate = hw + fresh.entry()
      // Only the new entry's shape is checked, but distinctness is checked over the whole
      // candidate list.
      if (!hwShape(candidate.last()) || !hwDistinct(candidate, null)) throw Refused("hw-distinct")
      /* The PUK marker is written before the entry it names. */
      pukMarker.write(name.toByteArray())
      store.write(canonicalBytes(JArr(candidate)))
    } catch (e: Exception) {
      proven?.clear()
      fresh.managementKey.clear()
      fresh.puk.forget()
      dropRecord(managementRecord, e)
      throw e
    }
    // A management key already held under this name is cleared before being replaced.
    management.put(name, fresh.managementKey)?.clear()
    if (!adding) {
      // Only the first key's PIN becomes the shared one. After a later key is added the PIN is
      // dropped, so every further key needs confirmPin again.
      samePin = proven
    } else {
      dropPin()
    }
    return fresh
  }

  /** The index of the stored hw entry whose PIV certificate the key at [connection] holds, if any. */
  private fun listedAt(connection: SmartCardConnection, held: List<Json>): Int? {
    val cert = KeySetup.heldPiv(PivSession(connection)) ?: return null
    return held.indexOfFirst { bytesOf(it.get("piv"), 65)?.contentEquals(cert) == true }.takeIf { it >= 0 }
  }

  /** Drop the sealed [record] if it is held; a failure to drop is attached to [failure]. */
  private fun dropRecord(record: String, failure: Exception) {
    try {
      // When the record names cannot be read, nothing is dropped.
      if (wrap.names()?.contains(record) == true) {
        wrap.drop(setOf(record))
      }
    } catch (e: Exception) {
      failure.addSuppressed(e)
    }
  }

  /** The recovery PUK of [name] was read: clear the marker if it names that key. */
  override fun pukRead(name: String) {
    val marked = pukMarker.read()?.toString(Charsets.UTF_8)
    if (marked != name) return
    clearPuk()
  }

  /** Delete the marker and its staged copy, and verify that both are gone. */
  private fun clearPuk() {
    val staged = File(pukFile.parentFile, "${pukFile.name}.new")
    // The staged copy is removed too. A missing file is fine; only a file that still exists
    // afterwards is refused.
    pukFile.delete()
    staged.delete()
    if (pukFile.exists() || staged.exists()) throw Refused("setup-puk-not-deleted")
  }

  /** Whether a key is set up but the shared PIN has not been confirmed this session. */
  override fun pinToConfirm(): Boolean = samePin == null && hw().items.isNotEmpty()

  /** Confirm the shared PIN against the first listed key. */
  override fun confirmPin(connection: SmartCardConnection, pin: CharArray) {
    val copy = pin.copyOf()
    try {
      val hw = hw().items
      // Only the first listed key is checked against.
      val key = hw.firstOrNull()?.let { bytesOf(it.get("piv"), 65) } ?: run {
        pin.fill('\u0000')
        throw Refused("hw-none")
      }
      setup.confirmPin(connection, key, pin)
      // Any earlier shared PIN is cleared before the confirmed one replaces it.
      dropPin()
      samePin = PivPolicy.SamePin(copy, random)
    } finally {
      // The copy the shared PIN is built from is wiped on every path.
      copy.fill('\u0000')
    }
  }

  /**
   * A missing or empty store reads as an empty list.
   */
  override fun hw(): JArr = JArr(store.read()?.let(::parseCanonical)?.list ?: emptyList())

  /**
   * Papers are made once per session. While sealed papers are held they must come back through
   * resumePapers instead.
   */
  override fun papers(): Papers = papers ?: run {
    /* New papers are refused while sealed ones are still held. */
    if (papersWrapped()) throw Refused("papers-held")
    Papers.make(random).also {
      papers = it
    }
  }

  override fun sealPapers(): Papers.Claim {
    val papers = papers()
    val secrets = papers.secrets()
    try {
      wrap.keep(secrets)
    } finally {
      secrets.values.forEach { it.fill(0) }
    }
    return papers.claim()
  }

  /** Whether the sealed papers are still held. */
  private fun papersWrapped() = wrap.held() && PaperWrap.holdsPapers(wrap.names())

  /** Sheet B as sealed, or null once its record was dropped. */
  private fun sheetB(): ByteArray? = try {
    // A dropped record reads as null; other failures propagate.
    wrap.open("sheet-b")
  } catch (dropped: PaperWrap.RecordDropped) {
    null
  }

  /**
   * True only when nothing is in memory yet sealed papers exist.
   */
  override fun papersHeld(): Boolean = papers == null && papersWrapped()

  /** Release the unclaimed papers and their sealed sheets. */
  override fun dropUnsentPapers() {
    val held = wrap.names()
    // Only the two sheets are dropped here; sealed management keys and markers stay.
    if (held != null) {
      val papers = held intersect setOf("sheet-a", "sheet-b")
      if (papers.isNotEmpty()) wrap.drop(papers)
      this.papers?.discardUnclaimed()
      this.papers = null
    } else {
      /* Without the record names, the whole sealed store goes. */
      wrap.delete()
    }
  }

  /** Resume the held papers once the approval PIN is entered. Sheet A is opened from its sealed copy unless every key
   *  already carries it, in which case the sealed copy is dropped. */
  override fun resumePapers(step: ApprovalPinStep): Papers {
    if (!papersHeld()) throw Refused("papers-not-held")
    if (!step.passed()) throw Refused("approval-pin")
    val sheetB = sheetB()
    val sheetA = try {
      // With the sheet on every key, its sealed copy and all management keys go, and the papers
      // resume without Sheet A.
      if (sheetAOnEveryKey()) {
        dropSheetA()
        null
      } else {
        wrap.open("sheet-a") ?: throw Refused("sheet-a-lost")
      }
    } catch (failure: Refused) {
      // Sheet B is wiped when Sheet A is refused or lost.
      sheetB?.fill(0)
      throw failure
    }
    try {
      return Papers.of(sheetB, sheetA).also { papers = it }
    } finally {
      sheetB?.fill(0)
      sheetA?.fill(0)
    }
  }

  /** Resume the papers without Sheet A, when it is neither sealed nor on every key. */
  override fun resumeSheetB(step: ApprovalPinStep): Papers {
    if (papers != null || !wrap.held()) throw Refused("papers-not-held")
    val held = wrap.names().orEmpty()
    // This path is only for a Sheet A that is neither sealed nor on every key.
    if ("sheet-a" in held || sheetAOnEveryKey()) throw Refused("sheet-a-not-lost")
    if (!step.passed()) throw Refused("approval-pin")
    val sheetB = sheetB()
    return try {
      Papers.of(sheetB, null).also { papers = it }
    } finally {
      sheetB?.fill(0)
    }
  }

  /** Put Sheet A on key [index] with its management key, and seal the sheet's digest as that key's marker. */
  override fun putSheetA(connection: SmartCardConnection, index: Int, pin: CharArray) {
    try {
      val papers = papers ?: throw Refused("papers-none")
      val key = hw().items.getOrNull(index) ?: throw Refused("hw-none")
      val name = key.get("name").str!!
      val sheet = papers.sheetA()
      try {
        val cert = bytesOf(key.get("piv"), 65)!!
        val management = managementKey(name) ?: throw SetupKeys.ManagementLost(index)
        onKey.put(connection, cert, management, sheet, pin)
        val ack = sha256(sheet)
        // The sealed map gets its own copy; the digest itself is cached in written.
        wrap.keep(mapOf(PaperWrap.readBack(name) to ack.copyOf()))
        written[name] = ack
      } finally {
        sheet.fill(0)
      }
    } finally {
      // The PIN is wiped on every path, including refusals.
      pin.fill('\u0000')
    }
  }

  /** Drop the sealed Sheet A and every sealed management key. */
  private fun dropSheetA() {
    val names = wrap.names().orEmpty()
    val marks = names.filter { it.startsWith("management-key/") }
    wrap.drop(setOf("sheet-a") + marks)
  }

  /** The Sheet A marker sealed for the named key, cached once read. */
  private fun readBack(name: String): ByteArray? {
    // The session cache is used first, so the store is opened once per key.
    written[name]?.let { return it }
    return wrap.open(PaperWrap.readBack(name))?.also { written[name] = it }
  }

  /** Whether there are at least two keys and a marker is sealed for every one of them. */
  private fun sheetAOnEveryKey(): Boolean {
    val names = hw().items.map { it.get("name").str!! }
    val held = wrap.names().orEmpty()
    // With fewer than two keys this is always false.
    return names.size >= 2 && names.all { PaperWrap.readBack(it) in held }
  }

  /** A key's management key, from this session or re-opened from its sealed record. */
  private fun managementKey(name: String): ManagementKey? {
    management[name]?.let { return it }
    val bytes = try {
      wrap.open(PaperWrap.management(name))
    } catch (dropped: PaperWrap.RecordDropped) {
      null
    } ?: return null
    try {
      // The sealed bytes are zeroed once unpacked; the key is cached for the session.
      return ManagementKey.unpacked(bytes).also { management[name] = it }
    } finally {
      bytes.fill(0)
    }
  }

  /** Confirm Sheet A is on every listed key, then drop its sealed copy and the management keys. */
  override fun sheetAKept() {
    val papers = papers ?: throw Refused("papers-none")
    val names = hw().items.map { it.get("name").str!! }
    val sheet = papers.sheetA()
    val ack = try {
      sha256(sheet)
    } finally {
      sheet.fill(0)
    }
    /* A key counts if its marker matches this sheet or it has no management key left. */
    val kept = names.all {
      val marker = readBack(it)
      (marker != null && MessageDigest.isEqual(marker, ack)) || managementKey(it) == null
    }
    // At least two keys are required, even when every marker matches.
    if (names.size < 2 || !kept) throw Refused("sheet-a-not-on-both-keys")
    dropSheetA()
    clearManagement()
    papers.sheetAKept()
  }

  /** Whether the key at [index] carries the current Sheet A. */
  override fun sheetARead(index: Int): Boolean {
    val papers = papers ?: return false
    // False, rather than a refusal, whenever there is nothing to compare.
    if (!papers.sheetAWaits) return false
    val name = hw().items.getOrNull(index)?.get("name").str ?: return false
    val ack = marker(name) ?: return false
    val sheet = try {
      papers.sheetA()
    } catch (refused: Refused) {
      return false
    }
    try {
      return MessageDigest.isEqual(ack, sha256(sheet))
    } finally {
      sheet.fill(0)
    }
  }

  /** The named key's marker, retrying a Keystore failure up to [tries] times; null when refused. */
  private fun marker(name: String, tries: Int = 2): ByteArray? = try {
    readBack(name)
  } catch (keystore: PaperWrap.Keystore) {
    if (tries <= 1) throw keystore else marker(name, tries - 1)
  } catch (refused: Refused) {
    null
  }

  /** The indices of the listed keys that have a sealed marker. */
  override fun sheetAOn(): List<Int> {
    val held = wrap.names().orEmpty()
    return hw().items.indices.filter { PaperWrap.readBack(hw().items[it].get("name").str!!) in held }
  }

  /** Confirm the papers were read back, then delete the sealed store. */
  override fun papersRead() {
    val papers = papers ?: throw Refused("papers-not-read-back")
    // The sealed store is deleted before the in-memory papers are forgotten.
    if (!papers.readBack) throw Refused("papers-not-read-back")
    wrap.delete()
    papers.forget()
    this.papers = null
  }

  /**
   * Reset [connection]'s key against every hw entry of this flow and [registered]. A key listed in this setup is
   * refused.
   */
  override fun resetKey(connection: SmartCardConnection, registered: List<Json>) {
    val hw = hw().items
    // Whether the key is listed is only checked when the key supports metadata.
    if (PivSession(connection).supports(PivSession.FEATURE_METADATA) && listedAt(connection, hw) != null) throw Refused("key-in-setup")
    // The reset sees both the registered entries and this flow's entries.
    reset.run(connection, registered + hw)
  }

  override fun claimed() {
    dropPin()
    // The hw list is emptied before the marker is cleared, so a crash in between leaves only a
    // marker for an unlisted key.
    store.write(canonicalBytes(JArr(emptyList())))
    clearPuk()
  }

  /** Drop the papers, the management keys, the sealed store and the stored hw. */
  override fun abandon() {
    papers?.discardUnclaimed()
    papers = null
    clearManagement()
    wrap.delete()
    // Ends as claimed does: PIN dropped, hw emptied, marker cleared.
    claimed()
  }

  /** Release the in-memory papers, management keys and PIN, writing nothing. */
  override fun forgetInMemory() {
    papers?.discardUnclaimed()
    papers = null
    clearManagement()
    dropPin()
  }

  private fun clearManagement() {
    // Each key is cleared before the map is emptied; cached markers are forgotten too.
    management.values.forEach(ManagementKey::clear)
    management.clear()
    written.clear()
  }

  private fun dropPin() {
    samePin?.clear()
    samePin = null
  }

  companion object {
    /** The file holding the recovery-PUK marker. */
    const val PUK_FILE = "setup-puk"

    /** The stored hw file. */
    const val KEYS_FILE = "setup-keys"

    /** The sealed store of the papers and management keys. */
    const val PAPERS_FILE = "setup-papers"

    /**
     * Sheet A markers are this 32-byte digest, compared with MessageDigest.isEqual.
     */
    private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    /** The first keys' setup over [files], with the sealed store under Keystore. */
    fun of(files: File, keys: DeviceKeys) = FirstSetupKeys(
      FileStateStore(File(files, KEYS_FILE)),
      File(files, PUK_FILE),
      PaperWrap(File(files, PAPERS_FILE), KeystorePaperKey(keys)),
    )
  }
}
