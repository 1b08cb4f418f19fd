/*
 * Robolectric tests for the app's node and proxy code: the node page's test, clear and stop
 * buttons; line ranking by LineRanker; host matching in ProxyHub; conversion of links, YAML and
 * base64 by NodeSub; and config building by NodeLab. After each test, tearDown stops the kernel,
 * waits up to 5 s for it to go down, and clears ProxyHub, so routes do not leak into the next
 * test.
 */
package com.brirolia.tv

import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.URI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExitRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A shared link prefix. Each test appends the rest of the host, a port and a name, such as
     * "2:8388#HK_A".
     */
    private val ss = "ss://YWVzLTEyOC1nY206c3R1Yi1wYXNz@127.0.0."

    @After fun tearDown() { Kernel.stop(); Wait.until(5000) { !Kernel.isUp() }; ProxyHub.clear() }

    // J11: custom links -> Test runs the kernel and finds each exit country; Clear empties inputs; Stop stops the kernel
    @Test fun nodePageTestsClearsAndStops() {
        Wait.kernelStub()
        val a = Robolectric.buildActivity(NodeActivity::class.java).setup().get()
        fun st() = a.findViewById<TextView>(R.id.nodeStatus).text.toString()
        val text = a.findViewById<EditText>(R.id.subText); val url = a.findViewById<EditText>(R.id.subUrl)
        // Four links, one per line: three HK, TW and MO nodes plus one JP node.
        text.setText(listOf("2:8388#HK_A", "3:8388#TW_A", "4:8388#MO_A", "5:8388#JP_A").joinToString("\n") { ss + it })
        url.setText("https://pool-c.example/sub/links.txt")
        a.findViewById<View>(R.id.btnTest).performClick()
        // Allows up to 40 s for the test run to post its finished status.
        assertTrue(Wait.until(40_000) { st().startsWith("测完") })
        val s = st()
        // The JP node is counted in the total of 4 but has no place in the three-region summary.
        assertTrue(s, s.startsWith("测完：1 个 HK / 1 个 TW / 1 个澳 可用"))
        assertTrue(s, s.contains("内核：已内置 · 正在运行") && s.contains("共 4 个出口可用（HK 1 / TW 1 / 澳 1）"))
        // The selected channel must be one of the three region nodes, never the JP node.
        assertTrue(s, Regex("当前通道：(Hong Kong · \\d+ms · HK|Taiwan · \\d+ms · TW|Macau · \\d+ms · MO)_A").containsMatchIn(s))
        // Each of the four nodes is listed with its country and latency.
        listOf("Hong Kong" to "HK", "Taiwan" to "TW", "Macau" to "MO", "Japan" to "JP")
            .forEach { (c, n) -> assertTrue(s, Regex("  $c  \\d+ms  ${n}_A").containsMatchIn(s)) }
        a.findViewById<View>(R.id.btnClear).performClick()
        // Clear empties both saved values and both input fields.
        assertEquals(listOf("", "", "", ""), listOf(NodeSub.customText(a), NodeSub.customUrl(a), text.text.toString(), url.text.toString()))
        assertTrue(st().startsWith("已清除自定义节点"))
        a.findViewById<View>(R.id.btnStop).performClick()
        assertTrue(st().startsWith("内核已停"))
        // The status changes at once, but the kernel may take up to 5 s to go down.
        assertTrue(Wait.until(5000) { !Kernel.isUp() })
    }

    // LineRanker: fastest first, dead last and not alive, slow line's kbps lower; one URL is not probed
    @Test fun rankerOrdersAliveAndSpeeds() {
        val b = "http://live-b.example/live/cctv1/index.m3u8"; val c = b.replace("-b.", "-c.")
        val r = LineRanker.rankDetailed(listOf(b, b.replace("-b.", "-a."), c))
        // The "-a." line ranks first and "-b." second; the dead "-c." line comes last and is not
        // among the alive indexes.
        assertEquals(listOf(1, 0, 2), r.order); assertEquals(setOf(0, 1), r.alive)
        // The slower line's rate is positive but below the faster line's rate.
        assertTrue(r.kbps.toString(), r.kbps[0]!! in 1 until r.kbps[1]!!)
        // With a single URL there is nothing to compare: the order is [0], index 0 counts as
        // alive, and no rates are returned.
        assertEquals(LineRanker.Ranked(listOf(0), setOf(0), emptyMap()), LineRanker.rankDetailed(listOf(c)))
        // a master playlist's relative variant is measured, not left at kbps 1 (reachable, unmeasured)
        assertTrue(LineRanker.rankDetailed(listOf("http://vod-a.example/hls/201/1/master.m3u8", c)).kbps[0] != 1)
    }

    // ProxyHub: exact host and subdomains go to 127.0.0.1:port, look-alikes and others direct, nothing after clear()
    @Test fun proxyHubMatchesHosts() {
        // The source URLs are reduced to hosts, which go through the local proxy on port 17890.
        ProxyHub.useFor(ProxyHub.hostsOf(listOf("http://hk-live.example/hk/jade/index.m3u8", "https://x.example:8443/a")), 17890)
        fun sel(u: String) = ProxySelector.getDefault().select(URI(u))[0]
        val p = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 17890))
        // Matches cover the exact host, a subdomain in different case, and a host that had a port
        // in its source URL but is requested without one.
        assertEquals(listOf(p, p, p), listOf(sel("http://hk-live.example/x"), sel("http://cdn.HK-live.example/y"), sel("https://x.example/z")))
        // A host that merely ends in the same text, without a dot boundary, goes direct.
        assertEquals(listOf(Proxy.NO_PROXY, Proxy.NO_PROXY), listOf(sel("http://badhk-live.example/x"), sel("http://live-a.example/x")))
        ProxyHub.clear()
        assertEquals(Proxy.NO_PROXY, sel("http://hk-live.example/x"))
    }

    // NodeSub: share links of each known scheme, Clash YAML blocks, base64 subscriptions
    @Test fun nodeSubConvertsLinksYamlAndBase64() {
        val vm = Base64.encodeToString("""{"v":"2","ps":"VM","add":"127.0.0.6","port":"10086","id":"u1","aid":"0","tls":"tls"}""".toByteArray(), Base64.NO_WRAP)
        // Seven links across seven schemes. The expected list below has six entries, so the socks5
        // link yields no block.
        val links = listOf("${ss}2:8388#HK%20A", "vmess://$vm", "vless://u2@127.0.0.3:8443?security=tls#VL", "trojan://pw@127.0.0.4:443?sni=t.example#TR",
            "tuic://u3:pw@127.0.0.5:8443#TU", "hysteria2://pw@127.0.0.6:8443?sni=h.example#HY", "socks5://127.0.0.8:1080#SK")
        // The whole list is base64-encoded with line wrapping and then unwrapped. The %20 in the
        // first name must come out as a space.
        val blocks = NodeSub.toProxiesBlock(NodeSub.unwrap(Base64.encodeToString(links.joinToString("\n").toByteArray(), Base64.DEFAULT)))
        // Captures each block's name, type, server and port from its first line.
        val head = Regex("""^- \{name: "([^"]*)", type: (\w+), server: ([^,]+), port: (\d+)""")
        assertEquals(listOf("HK A ss 127.0.0.2 8388", "VM vmess 127.0.0.6 10086", "VL vless 127.0.0.3 8443", "TR trojan 127.0.0.4 443",
            "TU tuic 127.0.0.5 8443", "HY hysteria2 127.0.0.6 8443"),
            blocks.map { b -> head.find(b)?.groupValues?.drop(1)?.joinToString(" ") ?: b })
        assertTrue(blocks[0], blocks[0].contains("cipher: aes-128-gcm, password: \"stub-pass\""))
        assertEquals(3, NodeSub.toProxiesBlock(NodeSub.fetch("https://pool-c.example/sub/links.b64")!!).size)
        // This YAML subscription yields seven proxy blocks. Group sections must not leak in, which
        // the check for the group name confirms.
        val yaml = NodeSub.toProxiesBlock(NodeSub.fetch("https://pool-a.example/tv-sources/nodes.b64")!!)
        assertEquals(7, yaml.size)
        assertTrue(yaml[4], yaml[4].startsWith("- name: \"TW_01 台湾 01\"") && yaml[4].endsWith("sni: tw.node.example"))
        assertTrue(yaml.none { "节点选择" in it })
        // Only entries under proxies: are kept, and the list ends at rules:.
        assertEquals(listOf("- name: A\n  server: 127.0.0.2", "- name: B\n  server: 127.0.0.3"),
            NodeSub.toProxiesBlock("proxies:\n- name: A\n  server: 127.0.0.2\n- name: B\n  server: 127.0.0.3\nrules:\n- MATCH,A\n"))
    }

    // NodeLab.buildConfig: TVEXIT lists every named block, quoted and escaped; no names -> null
    @Test fun buildConfigQuotesNames() {
        // Three blocks: two with names, one of them containing a backslash, and one without a
        // name.
        val cfg = NodeLab.buildConfig(app, listOf("- {name: HK\\01 港, type: ss, server: 127.0.0.2, port: 1}",
            "- {type: ss, server: 127.0.0.3, port: 2}", "- {name: \"TW 01 台湾\", type: ss, server: 127.0.0.4, port: 3}"))!!
        // A block without a name is still copied into the proxies section.
        assertTrue(cfg, cfg.contains("  - {type: ss, server: 127.0.0.3, port: 2}\n"))
        // The TVEXIT group lists only named blocks, each in quotes, with the backslash doubled.
        assertTrue(cfg, cfg.endsWith("    proxies:\n      - \"HK\\\\01 港\"\n      - \"TW 01 台湾\"\nrules:\n  - MATCH,TVEXIT\n"))
        // With no named block at all, no config is built.
        assertNull(NodeLab.buildConfig(app, listOf("- {type: ss, server: 127.0.0.3, port: 2}")))
        assertNull(NodeLab.buildConfig(app, emptyList()))
    }
}
