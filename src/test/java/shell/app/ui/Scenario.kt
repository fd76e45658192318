package shell.app.ui

import org.junit.After
import org.junit.Assert.assertTrue
import shell.stubs.Phone
import shell.stubs.SafeServer
import shell.stubs.StartRunner

/** A user with a phone and the safe server, as the start runner plays them. */
abstract class Scenario {
    /** What the safe server said. */
    protected val said = java.util.concurrent.CopyOnWriteArrayList<String>()
    protected val server = SafeServer(out = { said += it }).start()
    protected val phone = Phone()
    private var puk = ""
    private var sheetB = ""

    @After
    fun stop() = server.close()

    /** Runs the user's lines as the start runner does; `{puk}` and `{sheetb}` stand for the last the screen showed, `{sheetb~}` for Sheet B with a typo. */
    protected fun user(vararg lines: String) {
        for (line in lines) {
            val typo = (if (sheetB.startsWith("A")) "B" else "A") + sheetB.drop(1)
            StartRunner.command(phone, server, line.replace("{puk}", puk).replace("{sheetb}", sheetB).replace("{sheetb~}", typo))
            val shown = phone.screen()
            Regex("^[0-9]{8}$", RegexOption.MULTILINE).findAll(shown).lastOrNull()?.let { puk = it.value }
            Regex("^(?:[0-9A-Z]{5}-){10}[0-9A-Z]{1,5}$", RegexOption.MULTILINE).find(shown)?.let { sheetB = it.value.replace("-", "") }
        }
    }

    protected fun shows(words: String) = assertTrue(phone.screen(), words in phone.screen())

    /** Waits until the safe server says [words], answering the owner prompt if one comes up. */
    protected fun until(words: String) {
        repeat(50) {
            if (said.any { words in it }) return
            runCatching { phone.prompt(true) }
            phone.wait(0.2)
        }
        assertTrue(said.toString(), said.any { words in it })
    }

    /** Waits until the screen shows [words], answering the owner prompt if one comes up. */
    protected fun sees(words: String) {
        repeat(50) {
            if (words in phone.screen()) return
            runCatching { phone.prompt(true) }
            phone.wait(0.2)
        }
        shows(words)
    }

    /** Holds key [n] once the screen listens for it, answering the owner prompt that comes first. */
    protected fun hold(n: Int) {
        repeat(50) {
            if (runCatching { user("tap $n") }.isSuccess) return
            runCatching { phone.prompt(true) }
            phone.wait(0.2)
        }
        user("tap $n")
    }

    /** A whole first setup, then the app opened with the approval PIN. */
    protected fun opened() {
        setUp()
        user("pad 2468", "click OK")
        sees("Enter a console code")
    }

    /** From the launcher to the offer's card: the code, the phrase, the PIN, and both keys set up. */
    protected fun upToTheCard() {
        phone.launch()
        user("click Set up this phone", "type {code}", "type 8.8.8.8:51877", "click OK", "click OK", "wait 3", "prompt ok", "wait 4",
            "type my phone", "click OK", "pad 2468", "click OK", "pad 2468", "click OK",
            "pad 13572468", "click OK", "pad 13572468", "click OK", "tap 1", "click Written down", "pad {puk}", "click OK",
            "pad 13572468", "click OK", "tap 2", "click Written down", "pad {puk}", "click OK", "wait 2")
    }

    /** A whole first setup, ending on Home after its first round. */
    protected fun setUp() {
        upToTheCard()
        user("click Approve", "wait 3", "tap 1", "tap 2", "tap 1", "wait 5",
            "pad 13572468", "click OK", "tap 1", "tap 2", "click Written down", "pad {sheetb}", "click OK", "wait 3", "click OK", "wait 5")
    }
}
