/*
 * Lists the device's installed apps with a 48-pixel icon each, lets the user pick some, and copies
 * them to the clipboard as one JSON document. loadApps builds the list on a background thread and
 * posts it back to the main thread, where every package starts out selected. The bottom bar
 * switches between user and system apps and drives a select-all checkbox. The selection lives in
 * selectedPackages, which the adapter callbacks, the bar and the copy button all share. Each copy
 * writes the JSON, reads it back and, if the text is too large or the check fails, retries with
 * fewer icons.
 */
package selrero.cauto.help

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.TransactionTooLargeException
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

import java.io.ByteArrayOutputStream

import org.json.JSONArray
import org.json.JSONObject

class AppsFragment : Fragment() {

    companion object {
        /**
         * Side length in pixels of every icon bitmap; each icon is stored as Base64 PNG, so this
         * size drives how much JSON each app adds.
         */
        private const val ICON_SIZE = 48

        /**
         * Character ceiling a clip may reach before writeClipboardVerified refuses it without
         * touching the clipboard; older API levels get lower ceilings, e.g. API 24 falls in the
         * second branch and gets 80_000.
         */
        private fun safeClipChars(): Int {
            return when {
                Build.VERSION.SDK_INT < 23 -> 48_000
                Build.VERSION.SDK_INT < 26 -> 80_000
                else -> 120_000
            }
        }

        /**
         * Writes a root object with the marker key cauto_apps set to 1, the replace flag and an
         * items array. The icon mode decides which icons become empty strings: DROP_SYSTEM keeps a
         * user app's icon but writes "" for a system app, so the text shrinks while every package
         * and label stays in.
         */
        private fun buildClipboardJson(
            items: List<AppListItem>,
            replace: Boolean,
            mode: IconMode = IconMode.ALL
        ): String {
            val root = JSONObject()
            root.put("cauto_apps", 1)
            root.put("replace", replace)
            val arr = JSONArray()
            for (item in items) {
                arr.put(JSONObject().apply {
                    put("package", item.packageName)
                    put("label", item.label)
                    put("icon", when (mode) {
                        IconMode.ALL -> item.iconBase64
                        IconMode.DROP_SYSTEM -> if (item.system) "" else item.iconBase64
                        IconMode.NONE -> ""
                    })
                    put("system", item.system)
                })
            }
            root.put("items", arr)
            return root.toString()
        }

        /**
         * Runs on the calling thread and renders and compresses every icon, which is why loadApps
         * calls it off the main thread. A failed label lookup falls back to the package name, and
         * a failed icon gives a null bitmap and an empty Base64 string, so one bad app never stops
         * the list. The result is sorted by label, ignoring case.
         */
        fun loadInstalledApps(ctx: Context): List<AppListItem> {
            val pm = ctx.packageManager
            val installed = pm.getInstalledApplications(PackageManager.GET_META_DATA)
            val result = ArrayList<AppListItem>(installed.size)
            for (info in installed) {
                val pkg: String = info.packageName
                // Entries without a package name are skipped, because selection and copying are
                // keyed by package.
                if (pkg.isEmpty()) continue
                val label = try {
                    pm.getApplicationLabel(info).toString()
                } catch (_: Exception) {
                    pkg
                }
                // An app counts as system when the FLAG_SYSTEM bit is set; visibleItems splits the
                // two tabs on this value.
                val isSystem = (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                var bmp: Bitmap? = null
                val b64 = try {
                    bmp = drawableToBitmap(pm.getApplicationIcon(info), ICON_SIZE)
                    bitmapToBase64Png(bmp)
                } catch (_: Exception) {
                    bmp = null
                    ""
                }
                result.add(AppListItem(pkg, label, isSystem, bmp, b64))
            }
            result.sortWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.label })
            return result
        }

        /**
         * A usable BitmapDrawable is scaled directly. Any other drawable, or a recycled bitmap, is
         * drawn onto a fresh size-by-size ARGB canvas after its bounds are set to fill it.
         */
        private fun drawableToBitmap(drawable: Drawable, size: Int): Bitmap {
            if (drawable is BitmapDrawable) {
                val bmp = drawable.bitmap
                if (bmp != null && !bmp.isRecycled) {
                    return Bitmap.createScaledBitmap(bmp, size, size, true)
                }
            }
            val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            drawable.setBounds(0, 0, size, size)
            drawable.draw(canvas)
            return bmp
        }

        /**
         * PNG is lossless and ignores the quality argument; NO_WRAP keeps the Base64 on one line,
         * so it sits inside a JSON string without newlines.
         */
        private fun bitmapToBase64Png(bmp: Bitmap): String {
            val baos = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.PNG, 100, baos)
            return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
        }

        /**
         * FAIL covers every failure: over the size ceiling, a thrown exception, or a read-back
         * mismatch.
         */
        private enum class ClipResult { OK, FAIL }

        private enum class IconMode { ALL, DROP_SYSTEM, NONE }
    }

    /**
     * The loader thread uses this handler to post its result back to the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * These view references stay null until onViewCreated looks them up; methods that need them
     * return early when any is missing.
     */
    private var appsList: RecyclerView? = null
    private var appsEmpty: TextView? = null
    private var appsCount: TextView? = null
    private var btnCopy: MaterialButton? = null
    private var btnRefresh: MaterialButton? = null

    /**
     * Assigned in onViewCreated; refreshVisibleList uses it unguarded, so it must not run before
     * the view exists.
     */
    private lateinit var adapter: AppListAdapter

    /**
     * The full loaded list for both categories; the adapter only ever receives the filtered slice
     * from visibleItems.
     */
    private var items: List<AppListItem> = emptyList()
    /**
     * Holds selected package names across both categories, so switching tabs keeps what was
     * selected in the other one.
     */
    private val selectedPackages = hashSetOf<String>()
    private var showSystem = false
    private var selectAllBox: CheckBox? = null
    /**
     * True while code sets the select-all checkbox itself, so the listener ignores that change
     * instead of selecting or clearing every visible app.
     */
    private var updatingSelectAll = false

    /**
     * Keeps loadApps from starting a second loader thread while one is still running.
     */
    private var loading = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_apps, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        appsList = view.findViewById(R.id.appsList)
        appsEmpty = view.findViewById(R.id.appsEmpty)
        appsCount = view.findViewById(R.id.appsCount)
        btnCopy = view.findViewById(R.id.btnCopyApps)
        btnRefresh = view.findViewById(R.id.btnRefreshApps)

        // The first callback copies one app at once, with full icons and replace false, and has no
        // smaller fallback. The second callback copies the adapter's selection into this fragment.
        adapter = AppListAdapter(
            { item ->
                val r = writeClipboardVerified(listOf(item), replace = false, mode = IconMode.ALL)
                if (r == ClipResult.OK) {
                    Toast.makeText(requireContext(), R.string.apps_copied_one, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(requireContext(), R.string.apps_copy_failed, Toast.LENGTH_LONG).show()
                }
            },
            {
                // The adapter's set replaces the fragment's set outright, and then the select-all
                // box is brought in line with it.
                selectedPackages.clear()
                selectedPackages.addAll(adapter.selectedPackages())
                syncSelectAllCheckbox()
            }
        )
        appsList?.layoutManager = LinearLayoutManager(requireContext())
        appsList?.adapter = adapter

        btnCopy?.setOnClickListener {
            // Filtering items, rather than iterating the set, keeps the copy in list order and
            // limited to packages that are still loaded.
            val selected = items.filter { selectedPackages.contains(it.packageName) }
            if (selected.isEmpty()) {
                Toast.makeText(requireContext(), R.string.apps_copy_none_selected, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            copySelectedWithFallback(selected)
        }
        btnRefresh?.setOnClickListener { loadApps() }

        bindBottomBar()
        loadApps()
    }

    /**
     * The bar belongs to the activity, so it is bound again whenever the fragment resumes; each
     * bind sets fresh listeners on the same views.
     */
    override fun onResume() {
        super.onResume()
        bindBottomBar()
        refreshVisibleList()
    }

    /**
     * Meant to be called from outside when the apps tab is shown; it does the same rebinding and
     * refresh as onResume.
     */
    fun onAppsTabVisible() {
        bindBottomBar()
        refreshVisibleList()
    }

    /**
     * Looks the bar up in the activity, not in this fragment's view, and returns quietly if either
     * is absent.
     */
    private fun bindBottomBar() {
        val activity = activity ?: return
        val bar = activity.findViewById<View>(R.id.appsBottomBar) ?: return
        selectAllBox = bar.findViewById(R.id.cbSelectAllApps)
        val btnInstalled: TextView? = bar.findViewById(R.id.btnAppsInstalled)
        val btnSystem: TextView? = bar.findViewById(R.id.btnAppsSystem)
        selectAllBox?.setOnCheckedChangeListener(null)
        selectAllBox?.setOnCheckedChangeListener { _, isChecked ->
            if (updatingSelectAll) return@setOnCheckedChangeListener
            applySelectAllVisible(isChecked)
        }
        btnInstalled?.setOnClickListener {
            // A tap on the segment already shown does nothing, so the list is not rebuilt
            // needlessly.
            if (!showSystem) return@setOnClickListener
            showSystem = false
            updateCategorySegmentUi(btnInstalled, btnSystem)
            refreshVisibleList()
            syncSelectAllCheckbox()
        }
        btnSystem?.setOnClickListener {
            if (showSystem) return@setOnClickListener
            showSystem = true
            updateCategorySegmentUi(btnInstalled, btnSystem)
            refreshVisibleList()
            syncSelectAllCheckbox()
        }
        updateCategorySegmentUi(btnInstalled, btnSystem)
        syncSelectAllCheckbox()
    }

    private fun updateCategorySegmentUi(btnInstalled: TextView?, btnSystem: TextView?) {
        if (showSystem) {
            btnInstalled?.setBackgroundResource(R.drawable.bg_apps_segment_off)
            btnInstalled?.setTextColor(0xFF9CA3AF.toInt())
            btnSystem?.setBackgroundResource(R.drawable.bg_apps_segment_right_on)
            btnSystem?.setTextColor(0xFF111111.toInt())
        } else {
            btnInstalled?.setBackgroundResource(R.drawable.bg_apps_segment_left_on)
            btnInstalled?.setTextColor(0xFF111111.toInt())
            btnSystem?.setBackgroundResource(R.drawable.bg_apps_segment_off)
            btnSystem?.setTextColor(0xFF9CA3AF.toInt())
        }
    }

    /**
     * With showSystem false, only items whose FLAG_SYSTEM bit was clear are shown; with it true,
     * only system apps are shown.
     */
    private fun visibleItems(): List<AppListItem> = items.filter { it.system == showSystem }

    /**
     * Only the current tab's packages are added or removed, so select-all on the system tab leaves
     * the user-app selection unchanged.
     */
    private fun applySelectAllVisible(selectAll: Boolean) {
        visibleItems().forEach { item ->
            if (selectAll) selectedPackages.add(item.packageName) else selectedPackages.remove(item.packageName)
        }
        refreshVisibleList()
    }

    /**
     * The box is checked only when the visible list is non-empty and every visible package is
     * selected, so an empty tab shows it unchecked. The flag brackets the assignment so the
     * listener ignores it.
     */
    private fun syncSelectAllCheckbox() {
        val cb = selectAllBox ?: return
        val visible = visibleItems()
        val allChecked = visible.isNotEmpty() && visible.all { selectedPackages.contains(it.packageName) }
        updatingSelectAll = true
        cb.isChecked = allChecked
        updatingSelectAll = false
    }

    /**
     * The visible slice goes to the adapter first, and the views are updated only when all four
     * exist. On an empty tab, copy stays enabled if apps in the other category are selected,
     * because copying uses the whole selection.
     */
    private fun refreshVisibleList() {
        val visible = visibleItems()
        adapter.submit(visible, selectedPackages)
        val list = appsList ?: return
        val empty = appsEmpty ?: return
        val count = appsCount ?: return
        val copy = btnCopy ?: return
        when {
            items.isEmpty() -> {
                empty.visibility = View.VISIBLE
                list.visibility = View.GONE
                count.setText(R.string.apps_empty)
                copy.isEnabled = false
            }
            visible.isEmpty() -> {
                empty.visibility = View.VISIBLE
                list.visibility = View.GONE
                count.text = getString(R.string.apps_count, 0)
                copy.isEnabled = selectedPackages.isNotEmpty()
            }
            else -> {
                empty.visibility = View.GONE
                list.visibility = View.VISIBLE
                count.text = getString(R.string.apps_count, visible.size)
                copy.isEnabled = selectedPackages.isNotEmpty()
            }
        }
        syncSelectAllCheckbox()
    }

    /**
     * Tries icon modes from largest output to smallest and stops at the first write that verifies.
     * For example, if the full JSON is over the ceiling but dropping system icons fits, the
     * DROP_SYSTEM message is shown.
     */
    private fun copySelectedWithFallback(selected: List<AppListItem>) {
        val expected = selected.size
        fun success(mode: IconMode) {
            val msg = when (mode) {
                IconMode.ALL -> getString(R.string.apps_copied, expected)
                IconMode.DROP_SYSTEM -> getString(R.string.apps_copied_drop_system, expected)
                IconMode.NONE -> getString(R.string.apps_copied_no_icons, expected)
            }
            // The long duration is used when any icons were left out.
            val dur = if (mode == IconMode.ALL) Toast.LENGTH_SHORT else Toast.LENGTH_LONG
            Toast.makeText(requireContext(), msg, dur).show()
        }

        // Below API 26, only the mode without icons is tried.
        val modes = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            listOf(IconMode.NONE)
        } else {
            listOf(IconMode.ALL, IconMode.DROP_SYSTEM, IconMode.NONE)
        }
        for (mode in modes) {
            if (writeClipboardVerified(selected, replace = true, mode = mode) == ClipResult.OK) {
                success(mode)
                return
            }
        }
        Toast.makeText(requireContext(), R.string.apps_copy_failed, Toast.LENGTH_LONG).show()
    }

    /**
     * Fails early when the JSON is over the size ceiling. Otherwise it sets a plain-text clip
     * labelled cauto_apps and returns OK only if the read-back check passes; any exception becomes
     * FAIL instead of a crash.
     */
    private fun writeClipboardVerified(
        selected: List<AppListItem>,
        replace: Boolean,
        mode: IconMode
    ): ClipResult {
        val clipText = buildClipboardJson(selected, replace, mode)
        // This length check runs before any clipboard call, so an oversized payload never reaches
        // the clipboard service.
        if (clipText.length > safeClipChars()) return ClipResult.FAIL
        return try {
            val cm = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("cauto_apps", clipText))
            if (verifyClipboard(cm, clipText)) ClipResult.OK else ClipResult.FAIL
        } catch (_: TransactionTooLargeException) {
            ClipResult.FAIL
        } catch (_: RuntimeException) {
            ClipResult.FAIL
        } catch (_: Exception) {
            ClipResult.FAIL
        }
    }

    // Reads the clip back and checks its length and the marker key
    private fun verifyClipboard(cm: ClipboardManager, expected: String): Boolean {
        return try {
            val clip = cm.primaryClip ?: return false
            if (clip.itemCount < 1) return false
            val actual = clip.getItemAt(0).coerceToText(requireContext()).toString()
            if (actual.isEmpty()) return false
            when {
                // A length mismatch means the clip differs from what was written. The marker is
                // accepted with or without a space after the colon.
                actual.length != expected.length -> false
                else -> actual.indexOf("\"cauto_apps\":1") >= 0 || actual.indexOf("\"cauto_apps\": 1") >= 0
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Copy and refresh are disabled while loading. Refresh is turned back on when results arrive,
     * and copy through refreshVisibleList.
     */
    private fun loadApps() {
        if (loading) return
        val countView = appsCount ?: return
        val copyBtn = btnCopy ?: return
        val refreshBtn = btnRefresh ?: return
        loading = true
        copyBtn.isEnabled = false
        refreshBtn.isEnabled = false
        countView.setText(R.string.apps_loading)
        Thread {
            val ctx = requireContext().applicationContext
            val loaded = loadInstalledApps(ctx)
            main.post {
                // The result is dropped if the fragment is no longer attached when the post runs.
                loading = false
                if (!isAdded) return@post
                refreshBtn.isEnabled = true
                items = loaded
                // A fresh load selects every package in both categories and forces the select-all
                // box checked, with the flag set so the listener does not fire.
                selectedPackages.clear()
                loaded.forEach { selectedPackages.add(it.packageName) }
                updatingSelectAll = true
                selectAllBox?.isChecked = true
                updatingSelectAll = false
                refreshVisibleList()
            }
        }.start()
    }
}
