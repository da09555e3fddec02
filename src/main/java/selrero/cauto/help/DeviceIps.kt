/*
 * Collects the device's own IP addresses by walking every network interface and returns them as
 * newline-joined text for display. Both public functions take the same snapshot from addresses()
 * and filter it differently. localPrivate keeps private IPv4 and IPv6 unique-local addresses,
 * while globalV6 keeps the remaining routable IPv6 ones, removes duplicates, can move one to the
 * top and caps the list.
 */
package selrero.cauto.help

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Enumeration

/**
 * Liệt kê IP của thiết bị qua {@link NetworkInterface} — không cần ADB / {@code ip addr}.
 */
object DeviceIps {

    /**
     * Caps the IPv6 lines shown: with 5 addresses, the first 3 are listed, then "… (+2)".
     */
    private const val MAX_V6_LINES = 3

    fun localPrivate(): String {
        val out = mutableListOf<String>()
        for (addr in addresses()) {
            // Loopback is dropped here for both families, so the IPv6 branch below never sees ::1.
            if (addr.isLoopbackAddress) continue
            if (addr is Inet4Address && addr.isSiteLocalAddress) {
                addr.hostAddress?.let { out.add(it) }
            }
            if (addr is Inet6Address && addr.isUniqueLocal()) {
                // Drops any "%scope" zone suffix so the same address on different interfaces
                // prints alike.
                val h = addr.stripScope()
                if (h.isNotEmpty()) out.add(h)
            }
        }
        if (out.isEmpty()) return "Không có"
        return out.joinToString("\n")
    }

    /**
     * @param prefer địa chỉ ưu tiên đưa lên đầu nếu có trong danh sách; không có thì giữ nguyên thứ tự.
     */
    fun globalV6(prefer: String? = null): String {
        val out = mutableListOf<String>()
        val seen = HashSet<String>()
        for (addr in addresses()) {
            if (addr !is Inet6Address) continue
            if (addr.isLoopbackAddress || addr.isLinkLocalAddress || addr.isMulticastAddress) continue
            if (addr.isUniqueLocal()) continue
            val h = addr.stripScope()
            if (h.isEmpty()) continue
            // Duplicates are found case-insensitively, but the first spelling seen is the one
            // kept.
            val k = h.lowercase()
            if (seen.add(k)) out.add(h)
        }
        if (out.isEmpty()) return "Không có"
        val p = prefer?.trim()?.lowercase()
        if (!p.isNullOrEmpty()) {
            val idx = out.indexOfFirst { it.lowercase() == p }
            // An index of 0 needs no move and -1 means not found, so in both cases the order stays
            // as discovered.
            if (idx > 0) {
                out.add(0, out.removeAt(idx))
            }
        }
        return if (out.size <= MAX_V6_LINES)
            out.joinToString("\n")
        else
            out.subList(0, MAX_V6_LINES).joinToString("\n") + "\n… (+${out.size - MAX_V6_LINES})"
    }

    private fun addresses(): List<InetAddress> {
        val all = mutableListOf<InetAddress>()
        // A null enumeration gives an empty list, and callers then return their fixed no-address
        // text.
        val ifaces: Enumeration<NetworkInterface> = NetworkInterface.getNetworkInterfaces() ?: return all
        while (ifaces.hasMoreElements()) {
            val iface = ifaces.nextElement()
            val ia: Enumeration<InetAddress> = iface.inetAddresses
            while (ia.hasMoreElements()) {
                all.add(ia.nextElement())
            }
        }
        return all
    }

    private fun Inet6Address.isUniqueLocal(): Boolean {
        // Masks to an unsigned value so the first byte compares as 0..255; unique-local fc00::/7
        // means a first byte of 0xFC or 0xFD.
        val b = address[0].toInt() and 0xFF
        return b == 0xFD || b == 0xFC
    }

    private fun Inet6Address.stripScope(): String {
        val s = hostAddress ?: return ""
        val p = s.indexOf('%')
        return if (p < 0) s else s.substring(0, p)
    }
}
