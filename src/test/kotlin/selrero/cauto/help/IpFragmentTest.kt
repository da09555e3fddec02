/*
 * Checks the IP page, which MainActivity shows first and checks on launch. It compares device-side
 * fields with what the servers started from stubs/ report, and checks recheck, the ticking clocks,
 * copy-on-tap and the date settings button. Every wait uses the recheck button, which is enabled
 * again once a check has finished.
 */
package selrero.cauto.help

import android.content.ClipboardManager
import android.content.Context
import android.provider.Settings
import android.view.View
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class IpFragmentTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a freshly launched activity and
     * its own first check.
     */
    private val a = launch()

    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun checked() = assertTrue(settle { a.findViewById<View>(R.id.btnRecheck).isEnabled })

    private fun clip() = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text

    /**
     * The click is sent to the panel holding the value, not to the value's TextView.
     */
    private fun tapPanel(id: Int) = (a.findViewById<View>(id).parent as View).performClick()

    @Test
    fun checkingShowsTheDeviceAndWhatTheStandinsSaw() {
        checked()
        assertEquals(DeviceIps.localPrivate(), text(R.id.localIp))
        assertEquals(TimeZone.getDefault().id, text(R.id.tzDevice))
        assertEquals("127.0.0.1", text(R.id.ipv4))
        assertEquals("127.0.0.1", text(R.id.publicIp))
        assertEquals("Không có", text(R.id.ipv6Server))
        assertEquals("Asia/Ho_Chi_Minh", text(R.id.tzIp))

        a.findViewById<View>(R.id.btnRecheck).performClick()
        // The fields switch to the loading text at once, before the worker returns.
        assertEquals(a.getString(R.string.loading), text(R.id.ipv4))
        assertEquals(a.getString(R.string.loading), text(R.id.tzIp))
        checked()
        assertEquals("127.0.0.1", text(R.id.ipv4))
        assertEquals("Asia/Ho_Chi_Minh", text(R.id.tzIp))
    }

    @Test
    fun withoutTheStandinsTheServerFieldsAreUnknown() = withStandinsStopped {
        val b = launch()
        // 40 seconds leaves room for the requests to fail while no server is running.
        assertTrue(settle(40) { b.findViewById<View>(R.id.btnRecheck).isEnabled })
        assertEquals(b.getString(R.string.unknown), b.findViewById<TextView>(R.id.ipv4).text.toString())
        assertEquals(b.getString(R.string.unknown), b.findViewById<TextView>(R.id.tzIp).text.toString())
        assertEquals(b.getString(R.string.unknown), b.findViewById<TextView>(R.id.timeIp).text.toString())
        // Unlike the other server fields, the public IP shows the none literal here instead of the
        // unknown text.
        assertEquals("Không có", b.findViewById<TextView>(R.id.publicIp).text.toString())
    }

    @Test
    fun clocksTickEverySecondTheNetworkOneInItsZone() {
        checked()
        a.findViewById<TextView>(R.id.timeDevice).text = ""
        a.findViewById<TextView>(R.id.timeIp).text = ""
        // Both clocks were blanked, so text after these two seconds shows the clocks are written
        // again, not set once.
        settle(2) { false }
        fun near(id: Int, zone: TimeZone) {
            val f = SimpleDateFormat("EEE dd/MM/yyyy HH:mm:ss", Locale("vi")).apply { timeZone = zone }
            // Each clock must be within 5 seconds of real time when read in its zone. The network
            // clock is read in Asia/Ho_Chi_Minh, the zone the server reported.
            assertTrue(text(id), abs(f.parse(text(id))!!.time - System.currentTimeMillis()) < 5000)
        }
        near(R.id.timeDevice, TimeZone.getDefault())
        near(R.id.timeIp, TimeZone.getTimeZone("Asia/Ho_Chi_Minh"))
    }

    @Test
    fun aTapCopiesAPanelValueButNoPlaceholder() {
        checked()
        tapPanel(R.id.ipv4)
        assertEquals("127.0.0.1", clip())
        assertEquals(a.getString(R.string.copied), ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()

        val tz = a.findViewById<TextView>(R.id.tzIp)
        for (placeholder in listOf(R.string.loading, R.string.none, R.string.unknown)) {
            tz.text = a.getString(placeholder)
            tapPanel(R.id.tzIp)
        }
        assertEquals("127.0.0.1", clip())
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun dateButtonOpensTheDateSettings() {
        a.findViewById<View>(R.id.btnDate).performClick()
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(a).nextStartedActivity.action)
    }

    @Test
    fun aViewMadeAgainWhileCheckingIsFilledByTheCheck() {
        checked()
        val f = a.supportFragmentManager.fragments.filterIsInstance<IpFragment>().single()
        a.findViewById<View>(R.id.btnRecheck).performClick()
        a.supportFragmentManager.beginTransaction().detach(f).commitNow()
        // Detach and attach while the recheck runs give the fragment a new view.
        a.supportFragmentManager.beginTransaction().attach(f).commitNow()
        val text = { id: Int -> f.requireView().findViewById<TextView>(id).text.toString() }
        // The check started before the new view existed must still fill it and enable recheck
        // there.
        assertTrue(settle { text(R.id.ipv4) == "127.0.0.1" && f.requireView().findViewById<View>(R.id.btnRecheck).isEnabled })
        assertEquals(DeviceIps.localPrivate(), text(R.id.localIp))
    }
}
