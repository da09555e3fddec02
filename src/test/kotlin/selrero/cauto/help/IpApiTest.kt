/*
 * Checks two IP rules against the servers started from stubs/. A non-2xx reply throws
 * IllegalStateException with the message "HTTP <status>", even when its body is JSON. The STUN
 * IPv6 query returns the loopback written as eight uncompressed groups.
 */
package selrero.cauto.help

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the IP page's checking, against the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
class IpApiTest {

    @Test
    fun aNon2xxReplyThrowsItsStatusEvenWithAJsonBody() {
        val e = assertThrows(IllegalStateException::class.java) { IpApi.getJson("/api/unknown") }
        assertEquals("HTTP 404", e.message)
    }

    @Test
    fun stunDecodesAnXorMappedIpv6Address() {
        assertEquals("0:0:0:0:0:0:0:1", StunPublicIp.queryV6())
    }
}
