/*
 * Shows one news article full-screen. The id and optional title passed to newInstance are read in
 * onCreate. onViewCreated shows the hint title at once, sets up the WebView, then fetches the
 * article JSON through IpApi.getJson on a worker thread. wrapHtml turns the JSON fields into one
 * dark-themed HTML page: title, category, date and description are escaped through esc, while the
 * article content is inserted as received. The page is loaded on the main thread through the
 * shared Handler, and any failure takes the same path with an error message as the body. The back
 * button pops the back stack and notifies a SelreroFragment parent.
 */
package selrero.cauto.help

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.json.JSONObject

class NewsDetailFragment : Fragment() {

    companion object {
        private const val ARG_ID = "id"
        private const val ARG_TITLE = "title"
        /**
         * wrapHtml uses this whenever the resolved cover URL is empty, so the page always has a
         * cover image element.
         */
        private const val DEFAULT_COVER = "https://cdn.example/download/images/tintuc/thongbao/30052025/1.png"

        /**
         * Arguments go into a Bundle so they survive fragment recreation. A null titleHint leaves
         * ARG_TITLE absent, and onCreate reads that back as null.
         */
        fun newInstance(id: Long, titleHint: String?): NewsDetailFragment =
            NewsDetailFragment().apply {
                arguments = Bundle().apply {
                    putLong(ARG_ID, id)
                    titleHint?.let { putString(ARG_TITLE, it) }
                }
            }
    }

    /**
     * Stays 0 when no arguments were supplied, and the request is still sent with that id.
     */
    private var newsId: Long = 0L
    private var titleHint: String? = null
    /**
     * Bound to the main looper so results from the worker thread can touch the views.
     */
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        newsId = arguments?.getLong(ARG_ID) ?: 0L
        titleHint = arguments?.getString(ARG_TITLE)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_news_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val title = view.findViewById<TextView>(R.id.detailTitle)
        val web = view.findViewById<WebView>(R.id.detailWeb)
        // A blank or missing hint shows the loading string until the fetch replaces it.
        title.text = titleHint?.takeIf { it.isNotBlank() } ?: getString(R.string.loading)
        view.findViewById<ImageButton>(R.id.btnDetailBack).setOnClickListener { closeSelf() }

        val s = web.settings
        s.javaScriptEnabled = false
        s.loadsImagesAutomatically = true
        s.blockNetworkImage = false
        s.domStorageEnabled = true
        // Compatibility mode lets some http resources load inside a page given an https base URL.
        s.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        web.setBackgroundColor(0xFF111111.toInt())

        // Network I/O runs on a plain Thread off the main thread. Both outcomes are posted back
        // through main and dropped if the fragment is no longer added.
        Thread {
            try {
                val root = IpApi.getJson("/api/news/blogs/$newsId")
                // Either success signal is accepted: a status of "success" or a true success
                // boolean. With neither, the message (or "error") becomes an exception, and the
                // catch below turns it into the error page.
                if (root.optString("status") != "success" && !root.optBoolean("success", false)) {
                    throw IllegalStateException(root.optString("message", "error"))
                }
                // getJSONObject throws when data is missing, which also leads to the error page.
                val data = root.getJSONObject("data")
                val t = data.optString("title", "")
                val bodyHtml = data.optString("content", "")
                val image = data.optString("image", "")
                val desc = data.optString("description", "")
                val createdAt = optDateString(data, "created_at")
                val views = data.optLong("views")
                // A missing category object or a blank name becomes a dash. The dash is non-blank,
                // so it still appears in the meta line.
                val cat = data.optJSONObject("category")?.optString("name")?.takeIf { it.isNotBlank() } ?: "—"
                val absImage = absoluteUrl(image)
                val html = wrapHtml(
                    title = t,
                    coverUrl = absImage,
                    category = cat,
                    date = createdAt,
                    views = views,
                    description = desc,
                    body = bodyHtml,
                )
                main.post {
                    // The fragment may have been detached while the request ran. getString would
                    // then fail, so the whole update is skipped.
                    if (!isAdded) return@post
                    title.text = t
                    // The base URL makes relative links and images in the content resolve against
                    // the site root.
                    web.loadDataWithBaseURL("https://app.example/", html, "text/html", "UTF-8", null)
                }
            } catch (e: Exception) {
                main.post {
                    if (!isAdded) return@post
                    val msg = getString(R.string.detail_error)
                    title.text = msg
                    // The error page reuses wrapHtml with every field empty. Only the default
                    // cover and the escaped message appear, with no heading, meta line or lead.
                    web.loadDataWithBaseURL(
                        "https://app.example/",
                        wrapHtml("", "", "", "", 0L, "", "<p>${esc(msg)}</p>"),
                        "text/html",
                        "UTF-8",
                        null,
                    )
                }
            }
        }.start()
    }

    /**
     * Pops this fragment first, then lets a SelreroFragment parent react. Any other parent type is
     * only popped.
     */
    private fun closeSelf() {
        parentFragmentManager.popBackStack()
        (parentFragment as? SelreroFragment)?.onDetailClosed()
    }

    /**
     * Returns an empty string for a missing key, JSON null, whitespace only, or the text "null" in
     * any letter case, so wrapHtml leaves the date out. Any other value comes back trimmed.
     */
    private fun optDateString(data: JSONObject, key: String): String {
        if (data.isNull(key)) return ""
        val raw = data.optString(key, "").trim()
        if (raw.isEmpty() || raw.equals("null", ignoreCase = true)) return ""
        return raw
    }

    /**
     * Absolute http or https URLs pass through unchanged. Other paths are joined to the site root
     * with exactly one slash, so "img/a.png" and "/img/a.png" both become root plus "/img/a.png".
     * Empty input stays empty, which makes wrapHtml use the default cover.
     */
    private fun absoluteUrl(path: String): String {
        val p = path.trim()
        if (p.isEmpty()) return ""
        if (p.startsWith("http://") || p.startsWith("https://")) return p
        return if (p.startsWith("/")) "https://app.example$p" else "https://app.example/$p"
    }

    /**
     * Each optional section becomes an empty string when its input is blank, so the page keeps
     * only the parts that have content.
     */
    private fun wrapHtml(
        title: String,
        coverUrl: String,
        category: String,
        date: String,
        views: Long,
        description: String,
        body: String,
    ): String {
        val cover = """
            <div class="news-detail-cover">
              <img src="${attr(coverUrl.ifEmpty { DEFAULT_COVER })}" alt="${attr(title)}" class="news-detail-cover-img"/>
            </div>
        """.trimIndent()
        // Parts are joined with a middle dot. For example, category "A", no date and 120 views
        // give "A · 120 lượt xem". Zero or negative views are left out.
        val meta = buildList {
            if (category.isNotBlank()) add(esc(category))
            if (date.isNotBlank()) add(esc(date))
            if (views > 0) add("$views lượt xem")
        }.joinToString(" · ")
        // The paragraph is omitted entirely when no meta part exists.
        val metaHtml = if (meta.isEmpty()) "" else """<p class="news-meta">$meta</p>"""
        val lead = if (description.trim().isNotEmpty()) """<p class="news-lead">${esc(description.trim())}</p>""" else ""
        return """
            <!DOCTYPE html><html><head>
            <meta charset="utf-8"/>
            <meta name="viewport" content="width=device-width, initial-scale=1"/>
            <style>
              body{margin:0;padding:0 0 24px;background:#111;color:#E5E7EB;font-family:sans-serif;line-height:1.55;font-size:15px;overflow-wrap:anywhere;}
              .news-detail-cover{width:100%;}
              .news-detail-cover-img{display:block;width:100%;height:auto;max-height:280px;object-fit:cover;}
              .pad{padding:16px;}
              .news-h1{margin:0 0 8px;color:#F9FAFB;font-size:20px;line-height:1.3;}
              .news-meta{margin:0 0 12px;color:#9CA3AF;font-size:12px;}
              .news-lead{margin:0 0 16px;color:#D1D5DB;font-size:14px;}
              .prose img,.prose figure,.prose iframe,.prose video{max-width:100%;height:auto;border-radius:8px;}
              .prose table{display:block;max-width:100%;overflow-x:auto;}
              .prose a{color:#93C5FD;}
              .prose h1,.prose h2,.prose h3{color:#F9FAFB;}
              .prose p{margin:0 0 12px;}
            </style></head><body>
            $cover
            <div class="pad">
              ${if (title.isNotBlank()) "<h1 class=\"news-h1\">${esc(title)}</h1>" else ""}
              $metaHtml
              $lead
              <div class="prose imported-html-root">$body</div>
            </div>
            </body></html>
        """.trimIndent()
    }

    /**
     * The ampersand is replaced first so the entities added by the later replacements are not
     * escaped twice. Single quotes are left alone, which covers the double-quoted attributes in
     * wrapHtml.
     */
    private fun esc(s: String): String =
        s.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")

    /**
     * Same as text escaping, because every attribute wrapHtml builds is double-quoted.
     */
    private fun attr(s: String): String = esc(s)
}
