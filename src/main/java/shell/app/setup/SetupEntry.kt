/*
 * Decides which setup path to offer from files under one directory. A present state file means
 * setup is done, unless setup papers are still held. Without a state file, any leftover setup file
 * or a non-empty key list means setup is in progress. ways maps each route to the Way entries
 * offered, each carrying a string resource.
 */
package shell.app.setup

import java.io.File
import shell.app.Held
import shell.app.R
import shell.app.papers.PaperWrap
import shell.protocol.device.FileStateStore
import shell.protocol.json.JArr
import shell.protocol.json.parseCanonical

object SetupEntry {
    enum class Route { START, CONTINUE, FINISH_PAPERS, NONE }

    enum class Way(val words: Int) {
        SET_UP(R.string.home_setup),
        CONTINUE(R.string.home_setup_continue),
        FINISH(R.string.home_setup_finish),
        RECOVER(R.string.home_recover),
        RESET(R.string.reset_key_title),
    }

    fun of(files: File): Route {
        if (File(files, "state").exists()) {
            // With state present, held papers give FINISH_PAPERS; otherwise NONE, which offers no
            // ways.
            return if (PaperWrap.holdsPapers(PaperWrap.namesIn(File(files, "setup-papers"))))
                Route.FINISH_PAPERS else Route.NONE
        }
        return if (pending(files)) Route.CONTINUE else Route.START
    }

    fun pending(files: File): Boolean {
        if (File(files, "state").exists()) return false
        if (listOf("setup-asked", "setup-sent", "setup-puk", "setup-papers").any { File(files, it).exists() }) return true
        return keysListed(files)
    }

    fun held(files: File): Boolean = Held.joined(files) || pending(files)

    private fun keysListed(files: File): Boolean {
        // A null read, or content that is not a non-empty JSON array, counts as no keys listed.
        val bytes = FileStateStore(File(files, "setup-keys")).read() ?: return false
        return (parseCanonical(bytes) as? JArr)?.items?.isNotEmpty() == true
    }

    fun ways(route: Route): List<Way> = when (route) {
        Route.START -> listOf(Way.SET_UP, Way.RECOVER, Way.RESET)
        Route.CONTINUE -> listOf(Way.CONTINUE, Way.RESET)
        Route.FINISH_PAPERS -> listOf(Way.FINISH)
        Route.NONE -> emptyList()
    }
}
