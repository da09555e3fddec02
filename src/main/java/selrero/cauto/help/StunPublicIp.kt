/*
 * Finds this device's public IP by sending a STUN Binding Request over UDP and reading the address
 * the server reports back. query and queryV6 walk two hosts in order. resolveOrdered lists each
 * host's IPv4 addresses before its IPv6 ones, queryAddress sends one request per address and waits
 * up to four seconds, and parseMappedAddress with decodeAddress turn the reply into text. Any
 * failure, whether DNS, timeout or a malformed reply, yields null so the next address or host is
 * tried. Every call blocks on the network.
 */
package selrero.cauto.help

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.nio.ByteBuffer
import java.security.SecureRandom

/**
 * Query a STUN server (Google public STUN, UDP) to discover this host's public IP.
 */
object StunPublicIp {
    private const val STUN_PORT = 19302
    /**
     * Applies to each address separately, so trying every address of both hosts can take several
     * times this.
     */
    private const val TIMEOUT_MS = 4000
    private const val BINDING_REQUEST = 0x0001.toShort()
    /**
     * Written into every request header and checked in replies. Its bytes also form the start of
     * the XOR key for addresses.
     */
    private const val MAGIC_COOKIE = 0x2112A442
    private const val ATTR_MAPPED_ADDRESS = 0x0001.toShort()
    private const val ATTR_XOR_MAPPED_ADDRESS = 0x0020.toShort()

    /** Public address reported by STUN, or null (timeout / parse error). IPv4 endpoints are tried first. */
    fun query(): String? {
        for (host in arrayOf("stun.l.google.com", "stun1.l.google.com")) {
            // The first non-empty result wins. The second host is tried only when the first gives
            // nothing.
            queryHostPreferV4(host)?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        return null
    }

    /**
     * IPv6 literal STUN result, queried over IPv6 endpoints only.
     */
    fun queryV6(): String? {
        for (host in arrayOf("stun.l.google.com", "stun1.l.google.com")) {
            for (addr in resolveOrdered(host)) {
                if (addr is Inet6Address) {
                    // Only results containing a colon are accepted, so an IPv4 answer is skipped
                    // and the search continues.
                    queryAddress(addr)?.takeIf { it.indexOf(':') >= 0 }?.let { return it }
                }
            }
        }
        return null
    }

    /**
     * Every IPv4 address is tried before any IPv6 one, so IPv6 is used only after all IPv4
     * attempts fail.
     */
    private fun queryHostPreferV4(host: String): String? {
        val addrs = resolveOrdered(host)
        for (a in addrs) {
            if (a is Inet4Address) {
                queryAddress(a)?.let { if (it.isNotEmpty()) return it }
            }
        }
        for (a in addrs) {
            if (a is Inet6Address) {
                queryAddress(a)?.let { if (it.isNotEmpty()) return it }
            }
        }
        return null
    }

    private fun resolveOrdered(host: String): List<InetAddress> {
        val all = try {
            InetAddress.getAllByName(host).toList()
        } catch (_: Exception) {
            // A resolution failure returns an empty list, and the caller then moves on to the next
            // host.
            return emptyList()
        }
        val v4 = all.filterIsInstance<Inet4Address>()
        val v6 = all.filterIsInstance<Inet6Address>()
        return v4 + v6
    }

    private fun queryAddress(addr: InetAddress): String? {
        var sock: DatagramSocket? = null
        return try {
            // A fresh random 12-byte transaction id ties the reply to this request;
            // parseMappedAddress rejects any reply carrying a different id.
            val txId = ByteArray(12)
            SecureRandom().nextBytes(txId)
            val buf = ByteBuffer.allocate(20)
            buf.putShort(BINDING_REQUEST)
            // The request carries no attributes, so its length is zero and the whole message is
            // the 20-byte header.
            buf.putShort(0) // message length
            buf.putInt(MAGIC_COOKIE)
            buf.put(txId)
            val req = buf.array()
            // Binds to a system-chosen local port. The finally block closes it on every path.
            sock = DatagramSocket()
            sock.soTimeout = TIMEOUT_MS
            sock.send(DatagramPacket(req, req.size, addr, STUN_PORT))
            // A longer datagram is cut to this buffer's size, and pkt.length limits what the
            // parser reads.
            val resp = ByteArray(512)
            val pkt = DatagramPacket(resp, resp.size)
            sock.receive(pkt)
            parseMappedAddress(resp, pkt.length, txId)
        } catch (_: Exception) {
            null
        } finally {
            sock?.close()
        }
    }

    private fun parseMappedAddress(data: ByteArray, length: Int, txId: ByteArray): String? {
        // Checks run in order: a full 20-byte header, the success-response type 0x0101, the magic
        // cookie in bytes 4 to 7, and the echoed transaction id in bytes 8 to 19. Any mismatch
        // returns null.
        if (length < 20) return null
        val msgType = ((data[0].toInt() and 0xFF) shl 8) or (data[1].toInt() and 0xFF)
        if (msgType != 0x0101) return null
        val magic = ((data[4].toInt() and 0xFF) shl 24) or
            ((data[5].toInt() and 0xFF) shl 16) or
            ((data[6].toInt() and 0xFF) shl 8) or
            (data[7].toInt() and 0xFF)
        if (magic != MAGIC_COOKIE) return null
        for (i in 0 until 12) {
            if (data[8 + i] != txId[i]) return null
        }
        // Attributes follow the header as a 2-byte type, a 2-byte length, then the value padded to
        // a multiple of 4.
        var off = 20
        var fallbackMapped: String? = null
        while (off + 4 <= length) {
            val type = (((data[off].toInt() and 0xFF) shl 8) or (data[off + 1].toInt() and 0xFF)).toShort()
            val attrLen = ((data[off + 2].toInt() and 0xFF) shl 8) or (data[off + 3].toInt() and 0xFF)
            val valOff = off + 4
            // An attribute claiming more bytes than were received ends the scan, keeping any
            // fallback already found.
            if (valOff + attrLen > length) break
            when (type) {
                ATTR_XOR_MAPPED_ADDRESS -> {
                    // An XOR-mapped address is returned at once. A plain mapped address is only
                    // kept as a fallback, and only the first one seen.
                    decodeAddress(data, valOff, attrLen, xor = true, txId = txId)?.let { return it }
                }
                ATTR_MAPPED_ADDRESS -> {
                    if (fallbackMapped == null) {
                        fallbackMapped = decodeAddress(data, valOff, attrLen, xor = false, txId = txId)
                    }
                }
            }
            // Rounds the value up to a 4-byte boundary: attrLen 8 or 20 gives pad 0, and attrLen 6
            // gives pad 2.
            val pad = (4 - attrLen % 4) % 4
            off = valOff + attrLen + pad
        }
        return fallbackMapped
    }

    private fun decodeAddress(data: ByteArray, off: Int, attrLen: Int, xor: Boolean, txId: ByteArray): String? {
        // The value is laid out as a reserved byte, a family byte, a 2-byte port, then the
        // address; the port is not read.
        if (attrLen < 8) return null
        val family = data[off + 1].toInt() and 0xFF
        when (family) {
            0x01 -> {
                var b0 = data[off + 4].toInt() and 0xFF
                var b1 = data[off + 5].toInt() and 0xFF
                var b2 = data[off + 6].toInt() and 0xFF
                var b3 = data[off + 7].toInt() and 0xFF
                // Each byte is XORed with a cookie byte. For example, received 0xE1 0x12 0xA6 0x43
                // gives 192.0.2.1.
                if (xor) {
                    b0 = b0 xor 0x21
                    b1 = b1 xor 0x12
                    b2 = b2 xor 0xA4
                    b3 = b3 xor 0x42
                }
                return "$b0.$b1.$b2.$b3"
            }
            0x02 -> {
                // IPv6 needs 4 leading bytes plus 16 address bytes.
                if (attrLen < 20) return null
                val raw = ByteArray(16)
                for (i in 0 until 16) {
                    var b = data[off + 4 + i].toInt() and 0xFF
                    if (xor) {
                        // The 16-byte key is the 4 cookie bytes followed by the 12 transaction id
                        // bytes. For i = 0 the shift is 24, giving 0x21.
                        val keyByte = if (i < 4) {
                            (MAGIC_COOKIE ushr (24 - i * 8)) and 0xFF
                        } else {
                            txId[i - 4].toInt() and 0xFF
                        }
                        b = b xor keyByte
                    }
                    raw[i] = b.toByte()
                }
                return try {
                    // Builds an address from the 16 decoded bytes, and hostAddress gives its text
                    // form.
                    InetAddress.getByAddress(raw).hostAddress
                } catch (_: Exception) {
                    null
                }
            }
        }
        // Any family other than 0x01 or 0x02 gives null.
        return null
    }
}
