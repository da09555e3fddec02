/*
 * Hosts a three-page swiper (IP, apps, Selrero) with tab titles, and switches two bottom bars to
 * match the visible page. At startup a background thread fetches the pinned news item; the result
 * is posted to the main thread, where it sets pinnedId, pinnedAvailable and the pinned title. Page
 * changes and that result both go through updateBottomBars, so bar visibility always reflects the
 * current page and the latest fetch. Tapping the pinned bar switches to the Selrero page and asks
 * its fragment to open that item's detail.
 */
package selrero.cauto.help

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Page indices must match the adapter order in createFragment: 0 is IP, 1 is apps, 2 is
         * Selrero.
         */
        private const val TAB_APPS = 1
        private const val TAB_SELRERO = 2
    }

    private val main = Handler(Looper.getMainLooper())
    private lateinit var pinnedBar: LinearLayout
    private lateinit var appsBottomBar: LinearLayout
    private lateinit var pager: ViewPager2
    /**
     * Starts false, so the pinned bar stays hidden until a fetch returns a positive id and a
     * non-blank title.
     */
    private var pinnedAvailable = false
    private var pinnedId: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        pinnedBar = findViewById(R.id.pinnedBar)
        appsBottomBar = findViewById(R.id.appsBottomBar)
        pager = findViewById(R.id.pager)
        // Keeps one neighbouring page alive on each side of the current one.
        pager.offscreenPageLimit = 1
        pager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = 3
            override fun createFragment(position: Int) = when (position) {
                0 -> IpFragment()
                1 -> AppsFragment()
                else -> SelreroFragment()
            }
        }

        val tabs = findViewById<TabLayout>(R.id.tabs)
        TabLayoutMediator(tabs, pager) { tab, position ->
            tab.text = when (position) {
                0 -> getString(R.string.tab_ip)
                1 -> getString(R.string.tab_apps)
                else -> getString(R.string.tab_selrero)
            }
        }.attach()

        // Fragment hooks are called only when the fragment already exists; a null lookup simply
        // skips the call.
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updateBottomBars(position)
                if (position == TAB_APPS) {
                    appsFragment()?.onAppsTabVisible()
                }
                if (position == TAB_SELRERO) {
                    selreroFragment()?.onTabSelected() ?: pager.post { selreroFragment()?.onTabSelected() }
                }
            }
        })

        pinnedBar.setOnClickListener {
            // An id of 0 means no pinned item is known, so taps are ignored.
            if (pinnedId > 0) openPinnedNews(pinnedId)
        }

        // Sets the bars for the starting page.
        updateBottomBars(pager.currentItem)
        loadPinnedOnly()
    }

    override fun onBackPressed() {
        if (pager.currentItem == TAB_SELRERO) {
            val selrero = selreroFragment()
            // Back first closes an open detail view on the Selrero page and is consumed; otherwise
            // the default back handling runs.
            if (selrero != null && selrero.closeDetailIfOpen()) {
                return
            }
        }
        super.onBackPressed()
    }

    private fun updateBottomBars(position: Int) {
        when (position) {
            TAB_APPS -> {
                pinnedBar.visibility = View.GONE
                appsBottomBar.visibility = View.VISIBLE
            }
            TAB_SELRERO -> {
                pinnedBar.visibility = View.GONE
                appsBottomBar.visibility = View.GONE
            }
            else -> {
                appsBottomBar.visibility = View.GONE
                // Only the IP page can show the pinned bar, and only once a pinned item has been
                // loaded.
                pinnedBar.visibility = if (pinnedAvailable) View.VISIBLE else View.GONE
            }
        }
    }

    private fun openPinnedNews(id: Long) {
        // Switches with animation.
        pager.setCurrentItem(TAB_SELRERO, true)
        val selrero = selreroFragment()
        if (selrero != null) {
            selrero.onTabSelected()
            selrero.openPinnedDetail(id)
        } else {
            // The fragment may not exist yet right after switching pages
            pager.post {
                val selreroDelayed = selreroFragment()
                if (selreroDelayed != null) {
                    selreroDelayed.onTabSelected()
                    selreroDelayed.openPinnedDetail(id)
                }
            }
        }
    }

    private fun selreroFragment(): SelreroFragment? {
        // Finds the page fragment by type among the activity's fragments; returns null before the
        // pager has created it.
        return supportFragmentManager.fragments.filterIsInstance<SelreroFragment>().firstOrNull()
    }

    private fun appsFragment(): AppsFragment? {
        return supportFragmentManager.fragments.filterIsInstance<AppsFragment>().firstOrNull()
    }

    private fun loadPinnedOnly() {
        val title = findViewById<TextView>(R.id.pinnedTitle)
        Thread {
            try {
                val root = IpApi.getJson("/news/pinned")
                // A missing or false success flag is turned into an exception so it follows the
                // same failure path as network errors.
                if (!root.optBoolean("success", false)) {
                    throw IllegalStateException("no pinned")
                }
                val n = root.getJSONObject("data")
                val id = n.optLong("id", 0)
                val pinnedTitle = n.optString("title", "").trim()
                // Views and the pinned fields are only changed on the main thread.
                main.post {
                    if (id > 0 && pinnedTitle.isNotEmpty()) {
                        pinnedId = id
                        pinnedAvailable = true
                        title.text = pinnedTitle
                        // Selecting the title lets it scroll if the view is set to marquee.
                        title.isSelected = true
                        updateBottomBars(pager.currentItem)
                    } else {
                        pinnedAvailable = false
                        pinnedId = 0
                        updateBottomBars(pager.currentItem)
                    }
                }
            } catch (e: Exception) {
                main.post {
                    pinnedId = 0
                    pinnedAvailable = false
                    // Only on failure is the placeholder text shown; the bar is hidden anyway
                    // because pinnedAvailable is false.
                    title.text = getString(R.string.pinned_empty)
                    updateBottomBars(pager.currentItem)
                }
            }
        }.start()
    }
}
