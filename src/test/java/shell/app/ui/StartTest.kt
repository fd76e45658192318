package shell.app.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import shell.stubs.Phone

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun withNothingHeldHomeOffersTheSetUpWays() {
        val phone = Phone()
        phone.launch()
        val ways = phone.screen().lines().filter { it.startsWith("[button]") }.take(3)
        assertEquals(listOf("[button] Set up this phone", "[button] Recover with a hardware key", "[button] Reset a security key"), ways)
        phone.click("Set up this phone")
        // An empty field shows its hint in parentheses, so this checks that the Code field is
        // there and still blank.
        assertTrue(phone.screen(), phone.top is SetupActivity && "[field] (Code)" in phone.screen())
    }
}
