/*
 * Shows a paged news list and swaps it for a detail child fragment when an item opens. loadPage
 * fetches JSON on a worker thread and posts the result to a main-looper Handler. That callback
 * updates the page counters, the adapter and the pagination buttons, then schedules a 30-minute
 * refresh of the current page. The loading flag blocks overlapping user-started loads.
 * pendingDetailId holds a detail request that arrives before the view exists, until onTabSelected
 * replays it.
 */
package selrero.cauto.help

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

import org.json.JSONObject

class SelreroFragment : Fragment() {

    private lateinit var adapter: NewsCardAdapter
    private val main = Handler(Looper.getMainLooper())

    /**
     * Both counters start at 1 and are overwritten from the server reply. Together they decide
     * which arrows are enabled.
     */
    private var currentPage = 1
    private var lastPage = 1
    /**
     * Becomes true after the first successful load. Until then the timer stops itself, and tab
     * selection and closing a detail trigger a load of page 1.
     */
    private var listLoaded = false
    /**
     * Cleared only in the posted success and error callbacks.
     */
    private var loading = false
    private var pendingDetailId: Long? = null

    /**
     * Reloads the current page and posts itself again. On success, scheduleAutoRefresh removes
     * that post and posts a fresh one, so only one stays pending. After a failure, the post made
     * here keeps the cycle going.
     */
    private val autoRefresh = object : Runnable {
        override fun run() {
            if (!isAdded || !listLoaded) return
            loadPage(currentPage, fromTimer = true)
            main.postDelayed(this, REFRESH_MS)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_selrero, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val list = view.findViewById<RecyclerView>(R.id.newsList)
        adapter = NewsCardAdapter { item ->
            openDetail(item.id, item.title)
        }
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter

        // These guards match the enabled state set by updatePaginationUi.
        view.findViewById<MaterialButton>(R.id.btnPrev).setOnClickListener {
            if (currentPage > 1) loadPage(currentPage - 1)
        }
        view.findViewById<MaterialButton>(R.id.btnNext).setOnClickListener {
            if (currentPage < lastPage) loadPage(currentPage + 1)
        }
        view.findViewById<ImageButton>(R.id.btnRefreshNews).setOnClickListener {
            loadPage(currentPage)
        }
        // With the starting values of 1 and 1, the label reads page 1 of 1 and both arrows are
        // disabled.
        updatePaginationUi(view)
    }

    override fun onDestroyView() {
        // Stops the timer so it doesn't run after the view is destroyed.
        main.removeCallbacks(autoRefresh)
        super.onDestroyView()
    }

    fun onTabSelected() {
        if (!isAdded) return
        if (!listLoaded) {
            loadPage(1)
        }
        pendingDetailId?.let { id ->
            pendingDetailId = null
            openDetail(id, null)
        }
    }

    fun openPinnedDetail(id: Long) {
        // When there is no view yet, only the latest id is kept. onTabSelected opens it later.
        if (!isAdded || view == null) {
            pendingDetailId = id
            return
        }
        openDetail(id, null)
    }

    /**
     * Returns true when it consumes a back action by hiding an open detail. It returns false when
     * there is no view or the host is hidden. The host is hidden at once, even though popBackStack
     * runs asynchronously.
     */
    fun closeDetailIfOpen(): Boolean {
        val host = view?.findViewById<ViewGroup>(R.id.selreroDetailHost) ?: return false
        if (host.visibility != View.VISIBLE) return false
        childFragmentManager.popBackStack()
        host.visibility = View.GONE
        view?.findViewById<View>(R.id.selreroListRoot)?.visibility = View.VISIBLE
        return true
    }

    /**
     * titleHint is null for pinned opens. Every open adds an entry to the child back stack.
     */
    private fun openDetail(id: Long, titleHint: String?) {
        val root = view ?: return
        val host = root.findViewById<ViewGroup>(R.id.selreroDetailHost)
        root.findViewById<View>(R.id.selreroListRoot).visibility = View.GONE
        host.visibility = View.VISIBLE
        childFragmentManager.beginTransaction()
            .replace(R.id.selreroDetailHost, NewsDetailFragment.newInstance(id, titleHint))
            .addToBackStack("news_detail")
            .commit()
    }

    /**
     * Shows the list again, and loads page 1 if nothing has loaded yet, as when a pinned detail
     * opened first.
     */
    fun onDetailClosed() {
        val root = view ?: return
        root.findViewById<View>(R.id.selreroDetailHost).visibility = View.GONE
        root.findViewById<View>(R.id.selreroListRoot).visibility = View.VISIBLE
        if (!listLoaded) loadPage(1)
    }

    private fun loadPage(page: Int, fromTimer: Boolean = false) {
        // A user load is ignored while another runs. Timer loads skip that check.
        if (!isAdded || (loading && !fromTimer)) return
        val root = view ?: return
        loading = true
        val status = root.findViewById<TextView>(R.id.selreroStatus)
        // Timer refreshes stay silent and leave the status line as it is.
        if (!fromTimer) {
            status.visibility = View.VISIBLE
            status.text = getString(R.string.news_loading)
        }
        setPaginationEnabled(root, false)

        Thread {
            try {
                val json = IpApi.getJson("/api/news?page=$page")
                // A reply without success true goes down the error path. The server's message is
                // never shown.
                if (!json.optBoolean("success", false)) {
                    throw IllegalStateException(json.optString("message", "error"))
                }
                val data = json.optJSONArray("data")
                val items = ArrayList<NewsItem>()
                if (data != null) {
                    for (i in 0 until data.length()) {
                        items.add(parseItem(data.getJSONObject(i)))
                    }
                }
                // A missing page falls back to the requested one, and values below 1 are raised to
                // 1. For example, page 0 with last_page 0 becomes page 1 of 1.
                val pageNum = json.optInt("page", page).coerceAtLeast(1)
                val last = json.optInt("last_page", 1).coerceAtLeast(1)
                main.post {
                    // Only clears the flag if the fragment was detached during the request. status
                    // and root are the views captured when the load started.
                    loading = false
                    if (!isAdded) return@post
                    listLoaded = true
                    currentPage = pageNum
                    lastPage = last
                    adapter.submit(items)
                    // An empty page leaves the status line visible, showing the empty message.
                    status.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                    if (items.isEmpty()) status.text = getString(R.string.news_empty)
                    updatePaginationUi(root)
                    setPaginationEnabled(root, true)
                    // After every successful load, whether from the user or the timer, the
                    // 30-minute wait restarts from now.
                    scheduleAutoRefresh()
                }
            } catch (e: Exception) {
                // The list and page counters keep their previous values, and no refresh is
                // scheduled here.
                main.post {
                    loading = false
                    if (!isAdded) return@post
                    status.visibility = View.VISIBLE
                    status.text = getString(R.string.news_error)
                    setPaginationEnabled(root, true)
                    updatePaginationUi(root)
                }
            }
        }.start()
    }

    private fun scheduleAutoRefresh() {
        main.removeCallbacks(autoRefresh)
        main.postDelayed(autoRefresh, REFRESH_MS)
    }

    /**
     * Also checks loading, so the arrows stay off while a fetch runs.
     */
    private fun updatePaginationUi(root: View) {
        root.findViewById<TextView>(R.id.pageLabel).text =
            getString(R.string.page_label, currentPage, lastPage)
        root.findViewById<MaterialButton>(R.id.btnPrev).isEnabled = currentPage > 1 && !loading
        root.findViewById<MaterialButton>(R.id.btnNext).isEnabled = currentPage < lastPage && !loading
    }

    /**
     * Unlike updatePaginationUi, this ignores loading and also toggles the refresh button.
     */
    private fun setPaginationEnabled(root: View, enabled: Boolean) {
        root.findViewById<MaterialButton>(R.id.btnPrev).isEnabled = enabled && currentPage > 1
        root.findViewById<MaterialButton>(R.id.btnNext).isEnabled = enabled && currentPage < lastPage
        root.findViewById<ImageButton>(R.id.btnRefreshNews).isEnabled = enabled
    }

    private fun parseItem(o: JSONObject): NewsItem {
        // A missing or blank category name becomes a dash.
        val category = o.optJSONObject("category")?.optString("name")?.takeIf { it.isNotBlank() } ?: "—"
        var desc = o.optString("description", "").trim()
        // For example, a 200-character description becomes its first 147 characters plus an
        // ellipsis, 148 in all.
        if (desc.length > 150) desc = desc.take(147) + "…"
        // optLong gives 0 for a missing id or views.
        return NewsItem(
            id = o.optLong("id"),
            title = o.optString("title", ""),
            slug = o.optString("slug", ""),
            description = desc,
            image = o.optString("image", ""),
            views = o.optLong("views"),
            createdAt = o.optString("created_at", "—"),
            categoryName = category,
        )
    }

    companion object {
        /**
         * 30 × 60 × 1000 = 1,800,000 ms.
         */
        private const val REFRESH_MS = 30 * 60 * 1000L
    }
}
