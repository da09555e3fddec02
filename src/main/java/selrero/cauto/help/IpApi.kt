/*
 * Fetches JSON from one HTTPS API host, either by name or pinned to the first IPv6 address DNS
 * returns for it. Both paths build an HttpURLConnection and pass it to readJson, which reads the
 * whole body, rejects non-2xx codes and always disconnects. The pinned path connects to a
 * bracketed IPv6 literal, but the Host header, the TLS server name and the certificate hostname
 * check all still use the real host name, so the server sees an ordinary request for that name.
 */
package selrero.cauto.help

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.Inet6Address
import java.net.InetAddress
import java.net.Socket
import java.net.URL
import java.nio.charset.StandardCharsets

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

import org.json.JSONException
import org.json.JSONObject

/**
 * HTTPS tới máy chủ API. {@link #getJsonViaIpv6} ghim đúng một AAAA.
 */
object IpApi {
    const val BASE = "https://server.example"
    private const val HOST = "server.example"

    @Throws(IOException::class, JSONException::class)
    fun getJson(path: String): JSONObject = readJson(openGet(URL(BASE + path)))

    /** GET qua IPv6 cụ thể: không promise server có AAAA. @param path bắt đầu bằng {@code /} */
    @Throws(IOException::class, JSONException::class)
    fun getJsonViaIpv6(path: String): JSONObject {
        // This fails with IllegalStateException, which is not one of the declared exception types,
        // when no usable AAAA record resolves.
        val v6 = resolveFirstIpv6(HOST) ?: throw IllegalStateException("no_aaaa")
        val lit = v6.hostAddress ?: throw IllegalStateException("bad_v6")
        val u = URL("https://[$lit]$path")
        val c = u.openConnection() as HttpsURLConnection
        c.requestMethod = "GET"
        c.connectTimeout = 5000
        c.readTimeout = 5000
        // Redirects are not followed, so a 3xx reply reaches readJson as a non-2xx error.
        c.instanceFollowRedirects = false
        c.setRequestProperty("Accept", "application/json")
        c.setRequestProperty("Host", HOST)
        // The URL host is an IP literal, so the certificate is checked against HOST instead of
        // against the address.
        c.hostnameVerifier =
            HostnameVerifier { _, s ->
                HttpsURLConnection.getDefaultHostnameVerifier().verify(HOST, s)
            }
        // Wraps the connection's current factory so every TLS socket announces HOST through SNI,
        // since an IP-literal URL would otherwise send no server name.
        c.sslSocketFactory = sniSocketFactory(HOST, c.sslSocketFactory)
        return readJson(c)
    }

    private fun resolveFirstIpv6(host: String): Inet6Address? {
        try {
            // Returns the first non-loopback, non-link-local IPv6 address in resolver order; any
            // lookup failure is swallowed and becomes null.
            for (a in InetAddress.getAllByName(host)) {
                if (a is Inet6Address && !a.isLoopbackAddress && !a.isLinkLocalAddress) return a
            }
        } catch (_: Exception) {
        }
        return null
    }

    @Throws(IOException::class)
    private fun openGet(url: URL): HttpURLConnection {
        val c = url.openConnection() as HttpURLConnection
        c.requestMethod = "GET"
        c.connectTimeout = 8000
        c.readTimeout = 8000
        c.setRequestProperty("Accept", "application/json")
        return c
    }

    @Throws(IOException::class, JSONException::class)
    private fun readJson(conn: HttpURLConnection): JSONObject {
        try {
            val code = conn.responseCode
            // A non-2xx body is read from errorStream only to drain it; its content is then
            // discarded in favour of the status code.
            val stream = if (code in 200..299) {
                conn.inputStream
            } else {
                conn.errorStream ?: throw IllegalStateException("HTTP " + code)
            }
            val b = BufferedReader(InputStreamReader(stream, StandardCharsets.UTF_8))
            val s = b.readText()
            b.close()
            // Example: a 404 with a JSON body still throws "HTTP 404".
            if (code !in 200..299) {
                throw IllegalStateException("HTTP " + code)
            }
            return JSONObject(s)
        } finally {
            // finally disconnects even when reading or parsing throws.
            conn.disconnect()
        }
    }

    private fun sniSocketFactory(serverName: String, base: SSLSocketFactory): SSLSocketFactory {
        return object : SSLSocketFactory() {
            override fun getDefaultCipherSuites(): Array<String> = base.defaultCipherSuites
            override fun getSupportedCipherSuites(): Array<String> = base.supportedCipherSuites
            /**
             * This layered overload ignores the host it is given and hands serverName to the base
             * factory.
             */
            override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
                (base.createSocket(s, serverName, port, autoClose) as SSLSocket).also { applySni(it, serverName) }
            override fun createSocket(host: String, port: Int): Socket =
                (base.createSocket(host, port) as SSLSocket).also { applySni(it, serverName) }
            override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
                (base.createSocket(host, port, localHost, localPort) as SSLSocket).also { applySni(it, serverName) }
            override fun createSocket(address: InetAddress, port: Int): Socket =
                (base.createSocket(address, port) as SSLSocket).also { applySni(it, serverName) }
            override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
                (base.createSocket(address, port, localAddress, localPort) as SSLSocket).also { applySni(it, serverName) }
        }
    }

    private fun applySni(sock: SSLSocket, serverName: String) {
        try {
            // sslParameters hands back a copy, so it is changed and set back; if that fails, the
            // socket keeps its default server names.
            val p = sock.sslParameters
            p.serverNames = listOf(SNIHostName(serverName))
            sock.sslParameters = p
        } catch (_: Exception) {
        }
    }
}
