/*
 * Checks the Apps page of MainActivity. Each test installs apps into the package manager, opens
 * the second pager page and waits for the first load. It then works the page through its views:
 * the installed and system tabs, the per-tab checkboxes, refresh, and copy. Copy results are read
 * back as JSON from the clipboard, with the latest toast. The app under test is itself listed as a
 * user app, so even open() with no arguments gives one row.
 */
package selrero.cauto.help

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp")
class AppsFragmentTest {

    private lateinit var a: MainActivity

    /** Installs the apps, launches MainActivity and shows the Apps page once its list has loaded. */
    private fun open(vararg apps: Pair<String, Boolean>) {
        // toUInt keeps the hash non-negative, so each label gives a package name without a minus
        // sign.
        apps.forEach { (label, system) -> installApp("com.example." + label.hashCode().toUInt(), label, system) }
        a = launch()
        // Page 1 is the Apps page, the second of the three pager pages.
        a.findViewById<ViewPager2>(R.id.pager).currentItem = 1
        // The wait ends when the refresh button is enabled again and rows are laid out. The list
        // always has at least the app's own row.
        assertTrue(settle { a.findViewById<View>(R.id.btnRefreshApps).isEnabled && rows().isNotEmpty() })
    }

    private fun <T : View> v(id: Int) = a.findViewById<T>(id)

    /**
     * Only the rows the RecyclerView has laid out count here, not the adapter's whole list. That
     * is why the large-list test checks appsCount instead.
     */
    private fun rows() = children(v<RecyclerView>(R.id.appsList))

    private fun labels() = rows().map { it.findViewById<TextView>(R.id.appLabel).text.toString() }

    private fun row(label: String) = rows().first { it.findViewById<TextView>(R.id.appLabel).text.toString() == label }

    /**
     * settle { true } runs the main looper one short step, enough for posted UI work but not for a
     * worker load.
     */
    private fun tap(id: Int) { v<View>(id).performClick(); settle { true } }

    /**
     * Returns null when nothing has been copied.
     */
    private fun clip(): JSONObject? = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .primaryClip?.getItemAt(0)?.text?.let { JSONObject(it.toString()) }

    private fun items(json: JSONObject) = json.getJSONArray("items").let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) } }

    @Test
    fun listsTheUserAppsByLabelThenTheSystemAppsAndRefreshes() {
        open("ghi chú" to false, "Bản đồ" to false, "Cài đặt" to true)
        // A plain character-code order would put "Kiểm tra IP" before "ghi chú". The expected
        // order means case is ignored. The system app is left out of this tab.
        assertEquals(listOf("Bản đồ", "ghi chú", "Kiểm tra IP"), labels())
        assertEquals(a.packageName, row("Kiểm tra IP").findViewById<TextView>(R.id.appPackage).text.toString())
        assertTrue(rows().all { it.findViewById<android.widget.ImageView>(R.id.appIcon).drawable != null })
        // 3 counts both installed user apps plus the app itself.
        assertEquals(a.getString(R.string.apps_count, 3), v<TextView>(R.id.appsCount).text.toString())

        tap(R.id.btnAppsSystem)
        assertEquals(listOf("Cài đặt"), labels())
        assertEquals(a.getString(R.string.apps_count, 1), v<TextView>(R.id.appsCount).text.toString())
        tap(R.id.btnAppsInstalled)
        assertEquals(3, labels().size)

        installApp("com.example.music", "Âm nhạc")
        tap(R.id.btnRefreshApps)
        assertTrue(settle { labels().size == 4 })
        // The new label comes last, after "Kiểm tra IP". So the order is not a Vietnamese
        // collation, which would put Â next to A.
        assertEquals("Âm nhạc", labels()[3])
    }

    @Test
    fun aTabWithoutAppsShowsTheEmptyText() {
        open()
        tap(R.id.btnAppsSystem)
        assertEquals(View.VISIBLE, v<View>(R.id.appsEmpty).visibility)
        assertEquals(View.GONE, v<View>(R.id.appsList).visibility)
        assertEquals(a.getString(R.string.apps_count, 0), v<TextView>(R.id.appsCount).text.toString())
        assertFalse(v<CheckBox>(R.id.cbSelectAllApps).isChecked)
    }

    @Test
    fun selectionIsKeptPerTabAndTheSelectedAppsAreCopiedInListOrder() {
        open("Bản đồ" to false, "Cài đặt" to true, "Danh bạ" to true)
        val all = v<CheckBox>(R.id.cbSelectAllApps)
        // Every row starts ticked, so select-all starts checked.
        assertTrue(all.isChecked)
        assertTrue(rows().all { it.findViewById<CheckBox>(R.id.appCheck).isChecked })

        row("Bản đồ").findViewById<CheckBox>(R.id.appCheck).performClick()
        // Unticking a single row unchecks select-all for that tab.
        assertFalse(all.isChecked)
        tap(R.id.btnAppsSystem)
        // The system tab keeps its own selection, so select-all shows that tab as fully ticked.
        assertTrue(all.isChecked)
        all.performClick()
        settle { true }
        assertFalse(rows().any { it.findViewById<CheckBox>(R.id.appCheck).isChecked })
        row("Danh bạ").findViewById<CheckBox>(R.id.appCheck).performClick()
        tap(R.id.btnAppsInstalled)
        // The installed tab's earlier choice is still there: "Bản đồ" unticked, the app's own row
        // ticked.
        assertEquals(listOf(false, true), rows().map { it.findViewById<CheckBox>(R.id.appCheck).isChecked })

        // The copy takes the ticked apps of both tabs, not only the tab on screen.
        tap(R.id.btnCopyApps)
        val json = clip()!!
        assertEquals(1, json.getInt("cauto_apps"))
        assertTrue(json.getBoolean("replace"))
        assertEquals(listOf("Danh bạ", "Kiểm tra IP"), items(json).map { it.getString("label") })
        assertEquals(listOf(true, false), items(json).map { it.getBoolean("system") })
        assertTrue(items(json).all { it.getString("icon").isNotEmpty() && it.getString("package").isNotEmpty() })
        assertEquals(a.getString(R.string.apps_copied, 2), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withNothingSelectedNothingIsCopied() {
        open()
        // The only row, the app itself, is ticked at start, so this click leaves nothing selected.
        v<CheckBox>(R.id.cbSelectAllApps).performClick()
        tap(R.id.btnCopyApps)
        assertNull((a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip)
        assertEquals(a.getString(R.string.apps_copy_none_selected), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aRowCopiesItsOneAppWithoutReplacing() {
        open("Bản đồ" to false)
        row("Bản đồ").findViewById<View>(R.id.btnCopyOne).performClick()
        val json = clip()!!
        // A single-row copy sets replace to false, while the bulk copy above sets it to true.
        assertFalse(json.getBoolean("replace"))
        assertEquals(listOf("Bản đồ"), items(json).map { it.getString("label") })
        assertEquals(a.getString(R.string.apps_copied_one), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anOversizedCopyDropsTheSystemIconsThenAllIcons() {
        // 120 system apps plus the app itself give the 121 items the toast reports.
        open(*Array(120) { "Hệ thống $it" to true })
        tap(R.id.btnCopyApps)
        assertEquals(a.getString(R.string.apps_copied_drop_system, 121), ShadowToast.getTextOfLatestToast())
        // distinct() collapses the per-item flags, so [true] means every system icon came out
        // empty.
        assertEquals(listOf(true), items(clip()!!).filter { it.getBoolean("system") }.map { it.getString("icon").isEmpty() }.distinct())
        assertTrue(items(clip()!!).first { !it.getBoolean("system") }.getString("icon").isNotEmpty())

        repeat(120) { installApp("com.example.user$it", "Người dùng $it") }
        tap(R.id.btnRefreshApps)
        // 121 is the 120 new user apps plus the app itself. The count text is read because rows()
        // would only see the laid-out rows.
        assertTrue(settle { v<TextView>(R.id.appsCount).text.toString() == a.getString(R.string.apps_count, 121) })
        tap(R.id.btnCopyApps)
        // All 241 items are copied, and with this many even the user icons are dropped.
        assertEquals(a.getString(R.string.apps_copied_no_icons, 241), ShadowToast.getTextOfLatestToast())
        assertTrue(items(clip()!!).all { it.getString("icon").isEmpty() })
    }

    @Test
    fun leavingWhileTheListLoadsLetsItLoadWhenTheScreenComesBack() {
        open("Bản đồ" to false)
        val f = a.supportFragmentManager.fragments.filterIsInstance<AppsFragment>().single()
        v<View>(R.id.btnRefreshApps).performClick()
        // Detaching while the refresh runs destroys the view the load was started for.
        a.supportFragmentManager.beginTransaction().detach(f).commitNow()
        // Three seconds gives the detached refresh time to finish.
        settle(3) { false }
        installApp("com.example.music", "Âm nhạc")
        a.supportFragmentManager.beginTransaction().attach(f).commitNow()
        // Before attaching, "Âm nhạc" is installed. Only a load run after the new view exists can
        // show 3 apps, so the test shows that the page loads again.
        assertTrue(settle { f.requireView().findViewById<TextView>(R.id.appsCount).text.toString() == a.getString(R.string.apps_count, 3) })
    }
}
