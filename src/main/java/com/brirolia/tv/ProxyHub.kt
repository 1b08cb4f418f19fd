package com.brirolia.tv

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

/**
 * 按域名把请求导向本地 HTTP 代理（127.0.0.1:port），其余直连。
 * 实现：替换默认 ProxySelector。
 */
object ProxyHub {
    @Volatile var proxyHosts: Set<String> = emptySet()
    @Volatile var port: Int = 0
    private var installed = false

    /** 有域名列表才真正安装 */
    @Synchronized
    fun useFor(hosts: Set<String>, port: Int) {
        // Hosts are lowercased and trimmed so they match the lowercased URI host, and blank
        // entries are dropped.
        proxyHosts = hosts.map { it.lowercase().trim() }.filter { it.isNotEmpty() }.toSet()
        ProxyHub.port = port
        if (proxyHosts.isNotEmpty()) installLocked()
    }

    @Synchronized
    fun clear() { proxyHosts = emptySet(); port = 0 }

    @Synchronized
    private fun installLocked() {
        // The selector is installed only once, and later calls just update the fields it reads.
        if (installed) return
        val selector = object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> {
                val h = uri.host?.lowercase() ?: return listOf(Proxy.NO_PROXY)
                val p = port
                if (p <= 0 || proxyHosts.isEmpty()) return listOf(Proxy.NO_PROXY)
                for (ph in proxyHosts) {
                    // The match needs a dot before the suffix, so for the entry a.com, cdn.a.com
                    // matches but xa.com does not.
                    if (h == ph || h.endsWith(".$ph")) {
                        return listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", p)))
                    }
                }
                return listOf(Proxy.NO_PROXY)
            }
            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {}
        }
        ProxySelector.setDefault(selector)
        installed = true
    }

    fun hostsOf(urls: List<String>): Set<String> =
        urls.mapNotNull { Regex("https?://([^/:]+)").find(it)?.groupValues?.get(1) }.toSet()
}
