/*
 * Shows the device's own addresses, time zone and clock next to what outside services report for
 * the network. refreshAll fills the local fields at once. It then starts a worker thread that
 * calls IpApi and StunPublicIp, and posts the results back to the main thread. There applyServer,
 * or a fallback branch, fills the panels and sets ipZone. A one-second tick, started in onStart
 * and stopped in onStop, repaints both clocks from ipZone. The loading flag blocks a second
 * refresh and panel copying until the worker posts back.
 */
package selrero.cauto.help

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.android.material.button.MaterialButton

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class IpFragment : Fragment() {

    private val main = Handler(Looper.getMainLooper())
    /**
     * Null when the network's zone is unknown; paintTimes then shows the unknown text for the IP
     * clock.
     */
    private var ipZone: TimeZone? = null
    /**
     * True from the start of refreshAll until the worker's result is posted back to the main
     * thread, or until that view is destroyed.
     */
    private var loading = false
    /**
     * Lets a tick that is already queued when onStop runs return without reposting itself.
     */
    private var alive = false

    /**
     * Reposts itself every 1000 ms on the main looper, so the clocks advance while the fragment is
     * started.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!alive) return
            paintTimes()
            main.postDelayed(this, 1000)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_ip, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.btnDate).setOnClickListener {
            startActivity(Intent(Settings.ACTION_DATE_SETTINGS))
        }
        view.findViewById<MaterialButton>(R.id.btnRecheck).setOnClickListener { refreshAll(view) }
        bindCopyPanels(view)
        refreshAll(view)
    }

    /**
     * The tap target is each value TextView's parent, so touching anywhere on the panel copies its
     * value.
     */
    private fun bindCopyPanels(root: View) {
        val ids = intArrayOf(
            R.id.ipv4, R.id.publicIp, R.id.localIp,
            R.id.ipv6Device, R.id.ipv6Server,
            R.id.tzDevice, R.id.tzIp,
            R.id.timeDevice, R.id.timeIp,
        )
        for (id in ids) {
            val value = root.findViewById<TextView>(id)
            (value.parent as View).apply {
                isClickable = true
                isFocusable = true
                setOnClickListener { copyPanelValue(value) }
            }
        }
    }

    private fun copyPanelValue(value: TextView) {
        // Placeholder texts (loading, none, unknown) and blank values are never put on the
        // clipboard.
        if (loading) return
        val text = value.text.toString().trim()
        if (text.isEmpty()) return
        if (text == getString(R.string.loading)) return
        if (text == getString(R.string.none)) return
        if (text == getString(R.string.unknown)) return
        // Returns when the fragment is no longer attached, since there is no context for the
        // clipboard or toast.
        val ctx = context ?: return
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("ip", text))
        Toast.makeText(ctx, getString(R.string.copied), Toast.LENGTH_SHORT).show()
    }

    override fun onStart() {
        super.onStart()
        alive = true
        main.post(tick)
    }

    override fun onStop() {
        alive = false
        main.removeCallbacks(tick)
        super.onStop()
    }

    override fun onDestroyView() {
        // A refresh still running belongs to this view; the next view starts its own.
        loading = false
        super.onDestroyView()
    }

    private fun refreshAll(view: View) {
        if (loading) return
        loading = true
        val btn = view.findViewById<MaterialButton>(R.id.btnRecheck).also { it.isEnabled = false }

        view.findViewById<TextView>(R.id.localIp).text = getString(R.string.loading)
        view.findViewById<TextView>(R.id.ipv6Device).text = getString(R.string.loading)
        view.findViewById<TextView>(R.id.tzDevice).text = getString(R.string.loading)
        view.findViewById<TextView>(R.id.ipv4).text = getString(R.string.loading)
        view.findViewById<TextView>(R.id.publicIp).text = getString(R.string.loading)
        view.findViewById<TextView>(R.id.ipv6Server).text = getString(R.string.loading)
        view.findViewById<TextView>(R.id.tzIp).text = getString(R.string.loading)

        // The local address and device zone are known synchronously, so they replace the loading
        // text set just above.
        view.findViewById<TextView>(R.id.localIp).text = DeviceIps.localPrivate()
        view.findViewById<TextView>(R.id.tzDevice).text = TimeZone.getDefault().id

        // Network calls run off the main thread, and all view updates go back through main.post.
        Thread {
            var serverIp = ""
            var tz = ""
            var serverOk = false
            // serverIp and tz are assigned only after both requests succeed, so any failure leaves
            // both empty and serverOk false.
            try {
                val ipJson = IpApi.getJson("/api/ip")
                val geoJson = IpApi.getJson("/api/ip/geo")
                serverIp = ipJson.optString("ip", "")
                tz = geoJson.optString("timezone", "")
                serverOk = true
            } catch (_: Exception) {}
            val stunIpv4 = StunPublicIp.query()
            var stunIpv6 = StunPublicIp.queryV6()

            // Use the server's view if it already saw IPv6, otherwise ask it over IPv6
            val ipv6Server: String = when {
                // A colon in the address means the server was already reached over IPv6.
                serverOk && serverIp.indexOf(':') >= 0 -> serverIp
                else -> try {
                    val ip = IpApi.getJsonViaIpv6("/api/ip").optString("ip", "")
                    ip.takeIf { it.indexOf(':') >= 0 } ?: ""
                } catch (_: Exception) {
                    ""
                }
            }
            // The server's IPv6 answer takes priority over StunPublicIp's, and an empty
            // StunPublicIp result becomes null before it is passed to globalV6.
            if (ipv6Server.isNotEmpty()) stunIpv6 = ipv6Server
            else if (stunIpv6.isNullOrEmpty()) stunIpv6 = null

            val localV6 = DeviceIps.globalV6(stunIpv6)

            main.post {
                // Drops the result if the fragment was detached or got a new view while the worker
                // ran; the new view's own refresh fills it.
                if (!isAdded || view !== this@IpFragment.view) return@post
                loading = false
                btn.isEnabled = true
                view.findViewById<TextView>(R.id.ipv6Device).text = localV6

                // Without the server there is no IPv4 classification or zone, so those fields show
                // unknown and the IP clock stops.
                if (serverOk) {
                    applyServer(view, serverIp, ipv6Server, tz, stunIpv4)
                } else {
                    setUnknown(view.findViewById(R.id.ipv4))
                    view.findViewById<TextView>(R.id.ipv6Server).text =
                        if (ipv6Server.isNotEmpty()) ipv6Server else getString(R.string.none)
                    setUnknown(view.findViewById(R.id.tzIp))
                    ipZone = null
                    view.findViewById<TextView>(R.id.publicIp).apply {
                        text = if (!stunIpv4.isNullOrEmpty()) stunIpv4 else getString(R.string.none)
                    }
                }
            }
        }.start()
    }

    private fun applyServer(
        view: View,
        serverIp: String,
        serverV6: String,
        tz: String,
        stunIpv4: String?,
    ) {
        val ipv4 = view.findViewById<TextView>(R.id.ipv4)
        val pub = view.findViewById<TextView>(R.id.publicIp)
        val ipv6 = view.findViewById<TextView>(R.id.ipv6Server)
        val tzIp = view.findViewById<TextView>(R.id.tzIp)

        when {
            serverIp.indexOf('.') >= 0 && serverIp.indexOf(':') < 0 -> ipv4.text = serverIp
            serverIp.indexOf(':') >= 0 -> ipv4.text = getString(R.string.none)
            else -> setUnknown(ipv4)
        }
        ipv6.text = if (serverV6.isNotEmpty()) serverV6 else getString(R.string.none)
        pub.apply {
            text = if (!stunIpv4.isNullOrEmpty()) stunIpv4 else getString(R.string.none)
        }
        if (tz.isEmpty()) {
            setUnknown(tzIp)
            ipZone = null
        } else {
            tzIp.text = tz
            // TimeZone.getTimeZone returns GMT for an id it does not recognize, so ipZone is never
            // null in this branch.
            ipZone = TimeZone.getTimeZone(tz)
        }
        // Repaints at once instead of waiting up to a second for the next tick.
        paintTimes()
    }

    private fun paintTimes() {
        val root = view ?: return
        val deviceEl = root.findViewById<TextView>(R.id.timeDevice)
        val ipEl = root.findViewById<TextView>(R.id.timeIp)
        val now = Date()
        val deviceTz = TimeZone.getDefault()
        deviceEl.text = format(now, deviceTz)
        val z = ipZone
        if (z == null) {
            // Leaves a loading or unknown text in place and replaces only a stale time.
            if (ipEl.text != getString(R.string.loading) &&
                ipEl.text != getString(R.string.unknown)
            ) {
                ipEl.text = getString(R.string.unknown)
            }
        } else {
            ipEl.text = format(now, z)
        }
    }

    private fun format(date: Date, zone: TimeZone): String {
        // Gives a Vietnamese weekday abbreviation, then the day before the month and a 24-hour
        // time, in the given zone.
        val fmt = SimpleDateFormat("EEE dd/MM/yyyy HH:mm:ss", Locale("vi"))
        fmt.timeZone = zone
        return fmt.format(date)
    }

    private fun setUnknown(tv: TextView) {
        tv.text = getString(R.string.unknown)
    }
}
