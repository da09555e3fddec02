/*
 * Checks that MainActivity starts on the IP page with three tabs, and that moving to the Apps page
 * swaps the bottom bars.
 */
package selrero.cauto.help

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsOnTheIpPageAndSwitchesTheBottomBars() {
        val a = launch()
        val tabs = a.findViewById<TabLayout>(R.id.tabs)
        assertEquals(
            listOf(a.getString(R.string.tab_ip), a.getString(R.string.tab_apps), a.getString(R.string.tab_selrero)),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() },
        )
        assertTrue(shown(a.findViewById(R.id.ipv4)))
        val pinnedBar = a.findViewById<View>(R.id.pinnedBar)
        val appsBar = a.findViewById<View>(R.id.appsBottomBar)
        assertEquals(View.GONE, appsBar.visibility)
        // The pinned bar appears only after its load returns, so the test waits for it.
        assertTrue(settle { pinnedBar.visibility == View.VISIBLE })

        a.findViewById<ViewPager2>(R.id.pager).currentItem = 1
        settle { true }
        // On the Apps page the apps bar shows and the pinned bar is hidden.
        assertEquals(View.VISIBLE, appsBar.visibility)
        assertEquals(View.GONE, pinnedBar.visibility)
    }
}
