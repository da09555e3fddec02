/*
 * Checks the news page, the third pager page, against the server started from stubs/. It covers
 * paging through 3 pages of news, refresh with and without the server, card pictures, the detail
 * view with both ways back, the pinned bar, and a load asked for before the fragment has a view.
 */
package selrero.cauto.help

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import coil.Coil
import coil.ImageLoader
import com.google.android.material.tabs.TabLayout
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp")
class SelreroFragmentTest {

    private val a = launch()

    private fun <T : View> v(id: Int) = a.findViewById<T>(id)

    private fun text(id: Int) = v<TextView>(id).text.toString()

    private fun cards() = children(v<RecyclerView>(R.id.newsList))

    /**
     * Counts the adapter's items, not the laid-out cards.
     */
    private fun count() = v<RecyclerView>(R.id.newsList).adapter!!.itemCount

    private fun titles() = cards().map { it.findViewById<TextView>(R.id.newsTitle).text.toString() }

    /**
     * The server's news fills 3 pages, so the label's total is fixed at 3.
     */
    private fun page(n: Int) = a.getString(R.string.page_label, n, 3)

    private fun tap(id: Int) { v<View>(id).performClick(); settle { true } }

    /**
     * Detail HTML is read from the WebView's last loadDataWithBaseURL call. It stays null until a
     * detail has been shown.
     */
    private fun web() = shadowOf(v<WebView>(R.id.detailWeb)).lastLoadDataWithBaseURL?.data

    @Test
    fun theTabTitleOpensThePageWithItsFirstPageOfNews() {
        a.findViewById<TabLayout>(R.id.tabs).getTabAt(2)!!.select()
        // Selecting the tab starts the load of page 1, which holds 5 items.
        assertTrue(settle { text(R.id.pageLabel) == page(1) && count() == 5 })
        assertEquals("Cập nhật ứng dụng phiên bản mới", titles()[0])
        assertEquals(View.GONE, v<View>(R.id.selreroStatus).visibility)
    }

    @Test
    fun nextAndPrevMoveBetweenThePagesAndStopAtTheEnds() {
        a.findViewById<ViewPager2>(R.id.pager).currentItem = 2
        assertTrue(settle { text(R.id.pageLabel) == page(1) })
        assertFalse(v<View>(R.id.btnPrev).isEnabled)
        tap(R.id.btnNext)
        assertTrue(settle { text(R.id.pageLabel) == page(2) })
        tap(R.id.btnNext)
        assertTrue(settle { text(R.id.pageLabel) == page(3) })
        assertEquals(listOf("Ứng dụng hệ thống là gì", "Lịch nghỉ lễ và hỗ trợ khách hàng", "Bảo mật khi dùng Wi-Fi công cộng"), titles())
        // On the last page Next is disabled, as Prev is on page 1.
        assertFalse(v<View>(R.id.btnNext).isEnabled)
        tap(R.id.btnPrev)
        assertTrue(settle { text(R.id.pageLabel) == page(2) && v<View>(R.id.btnNext).isEnabled })
    }

    @Test
    fun refreshLoadsThePageAgainAndShowsAnErrorWithoutTheStandin() {
        a.findViewById<ViewPager2>(R.id.pager).currentItem = 2
        assertTrue(settle { count() == 5 })
        withStandinsStopped {
            tap(R.id.btnRefreshNews)
            assertTrue(settle { text(R.id.selreroStatus) == a.getString(R.string.news_error) })
            // A failed refresh shows the error but keeps the 5 cards already loaded.
            assertEquals(5, count())
        }
        tap(R.id.btnRefreshNews)
        // The loading text shows right after the tap, before the worker returns.
        assertEquals(a.getString(R.string.news_loading), text(R.id.selreroStatus))
        assertTrue(settle { v<View>(R.id.selreroStatus).visibility == View.GONE })
        assertEquals(page(1), text(R.id.pageLabel))
    }

    @Test
    fun aCardWithAnImagePathGetsItsPictureFromTheImageHost() {
        // Makes Coil load images with a loader built on the application.
        Coil.setImageLoader(ImageLoader(RuntimeEnvironment.getApplication()))
        val log = File("target/stubs/server.log")
        // Only log lines written after this offset are searched for the image request.
        val seen = log.length().toInt()
        a.findViewById<ViewPager2>(R.id.pager).currentItem = 2
        val image = { i: Int -> cards()[i].findViewById<android.widget.ImageView>(R.id.newsImage).drawable }
        assertTrue(settle { count() == 5 && image(0) != null })
        // The third card on page 1 has no image path, so it gets no picture.
        assertNull(image(2))
        assertTrue(log.readText().substring(seen).contains("GET /images/tin-101.png"))
        // Card 2 has a picture on page 2; back on page 1 its row must not get that picture again.
        tap(R.id.btnNext)
        assertTrue(settle { text(R.id.pageLabel) == page(2) && image(2) != null })
        tap(R.id.btnPrev)
        assertTrue(settle { text(R.id.pageLabel) == page(1) && image(0) != null })
        settle(1) { false }
        // The extra second lets any late image load for the reused row land. The row must still be
        // without a picture.
        assertNull(image(2))
    }

    @Test
    fun aCardOpensItsDetailAndBackReturnsToTheList() {
        a.findViewById<ViewPager2>(R.id.pager).currentItem = 2
        assertTrue(settle { count() == 5 })
        // Each pass opens the first card, then leaves with either the detail's back button or the
        // system back.
        for (back in listOf({ tap(R.id.btnDetailBack) }, { a.onBackPressed(); settle { true } })) {
            cards()[0].performClick()
            assertTrue(settle { web() != null })
            assertEquals(View.VISIBLE, v<View>(R.id.selreroDetailHost).visibility)
            assertEquals(View.GONE, v<View>(R.id.selreroListRoot).visibility)
            assertEquals("Cập nhật ứng dụng phiên bản mới", text(R.id.detailTitle))
            for (part in listOf("Cập nhật ứng dụng phiên bản mới</h1>", "Thông báo · 2026-11-02 08:30:00 · 42 lượt xem",
                    "news-lead\">Phiên bản mới sửa lỗi", "<h2>Chi tiết</h2>")) assertTrue(part, web()!!.contains(part))
            back()
            assertEquals(View.GONE, v<View>(R.id.selreroDetailHost).visibility)
            assertEquals(View.VISIBLE, v<View>(R.id.selreroListRoot).visibility)
        }
    }

    @Test
    fun anUnknownItemShowsTheDetailError() {
        a.findViewById<ViewPager2>(R.id.pager).currentItem = 2
        assertTrue(settle { count() == 5 })
        // 999 matches no item, so the detail shows the error title.
        a.supportFragmentManager.fragments.filterIsInstance<SelreroFragment>().single().openPinnedDetail(999)
        assertTrue(settle { text(R.id.detailTitle) == a.getString(R.string.detail_error) })
    }

    @Test
    fun thePinnedBarOpensThePinnedItem() {
        assertTrue(settle { v<View>(R.id.pinnedBar).visibility == View.VISIBLE })
        assertEquals("Tin ghim: Chào mừng đến với Selrero", text(R.id.pinnedTitle))
        tap(R.id.pinnedBar)
        assertTrue(settle { web() != null })
        // Tapping the pinned bar moves the pager to the news page before opening the detail.
        assertEquals(2, a.findViewById<ViewPager2>(R.id.pager).currentItem)
        assertEquals("Tin ghim: Chào mừng đến với Selrero", text(R.id.detailTitle))
    }

    @Test
    fun withoutThePinnedItemTheBarStaysHidden() = withStandinsStopped {
        val b = launch()
        assertTrue(settle { b.findViewById<TextView>(R.id.pinnedTitle).text.toString() == b.getString(R.string.pinned_empty) })
        assertEquals(View.GONE, b.findViewById<View>(R.id.pinnedBar).visibility)
    }

    @Test
    fun aLoadAskedForBeforeTheViewExistsLeavesTheFirstPageToLoad() {
        val f = SelreroFragment()
        // With its lifecycle held at CREATED, the fragment has no view yet.
        a.supportFragmentManager.beginTransaction().add(f, "early").setMaxLifecycle(f, Lifecycle.State.CREATED).commitNow()
        // A call made before the view exists must not use up the first load.
        f.onTabSelected()
        a.supportFragmentManager.beginTransaction().setMaxLifecycle(f, Lifecycle.State.RESUMED).commitNow()
        f.onTabSelected()
        // Only the call made after the fragment is resumed loads page 1.
        assertTrue(settle { f.requireView().findViewById<TextView>(R.id.pageLabel).text.toString() == page(1) })
    }
}
