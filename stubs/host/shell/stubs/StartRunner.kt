// The start (see README): boots the app under Robolectric with the stand-ins, starts its launcher
// activity and then reads the user's commands from standard input, printing the screen after each.
package shell.stubs

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

object StartRunner {
    const val HELP = """commands: screen | click <text> | type <text> | clear | clip <text> | pad <keys> | back | wait <seconds> |
  prompt ok|cancel | tap <n> [used|blocked] | lock | unlock | new-phone | job <id> | server <operator line> | quit"""

    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore().run(Session::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    /** Runs one command on [phone], or on the safe [server]'s operator; false to stop. */
    fun command(phone: Phone, server: SafeServer, line: String): Boolean {
        val word = line.substringBefore(' ')
        // {code} stands for the console code the safe server shows now, {pc-keys} for what its PC shows.
        val rest = line.substringAfter(' ', "").replace("{code}", server.code()).replace("{pc-keys}", server.pcKeysText())
        when (word) {
            "", "screen" -> {}
            "click" -> phone.click(rest)
            "type" -> phone.type(rest)
            "clear" -> phone.clear()
            "clip" -> phone.clip(rest)
            "pad" -> phone.pad(rest)
            "back" -> phone.back()
            "wait" -> phone.wait(rest.toDoubleOrNull() ?: 1.0)
            "prompt" -> phone.prompt(rest == "ok")
            "tap" -> phone.tap(rest.substringBefore(' ').toInt(), rest.substringAfter(' ', "").ifEmpty { null })
            "lock" -> phone.lock(true)
            "unlock" -> phone.lock(false)
            "server" -> server.operator(rest)
            "new-phone" -> phone.newPhone()
            "job" -> if (!phone.job(rest.toInt())) println("! job $rest is not scheduled")
            "quit", "exit" -> return false
            else -> println(HELP)
        }
        return true
    }

    /** The session, run in Robolectric's sandbox as the app's host. */
    @RunWith(RobolectricTestRunner::class)
    class Session {
        @Test
        fun run() {
            val server = SafeServer().start()
            val phone = Phone()
            phone.launch()
            println(phone.screen())
            while (true) {
                print("> ")
                System.out.flush()
                val line = readLine()?.trim() ?: break
                val go = try {
                    command(phone, server, line)
                } catch (e: Exception) {
                    println("! ${e.message ?: e.javaClass.simpleName}")
                    true
                }
                if (!go) break
                println(phone.screen())
            }
            server.close()
        }
    }
}
