/*
 * Checks that a VLESS share link becomes the expected proxy-core JSON configuration, and that
 * malformed links are refused. Each test builds a URI, passes it to
 * VlessUriParser.buildXrayConfigJson, parses the returned text with org.json and asserts on
 * selected fields. The stream helper shortens that walk to the first outbound's streamSettings,
 * where the transport and security choices land.
 */
package com.app.filmyandroydd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VlessUriParserTest {
    /**
     * One fixed user id is reused in every URI, so the tests can compare it with the id written
     * into the user entry.
     */
    private static final String UUID = "b831381d-6324-4d53-ad4f-8cda48b30811";

    /**
     * Each getter throws JSONException when its key is missing, so a config without outbounds or
     * streamSettings fails the calling test.
     */
    private static JSONObject stream(String uri) throws Exception {
        return new JSONObject(VlessUriParser.buildXrayConfigJson(uri))
                .getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings");
    }

    @Test
    public void realityUriBecomesCoreConfig() throws Exception {
        // The percent-encoded spx value should decode to "/x", and the fragment "Berlin%201"
        // should decode to the remark "Berlin 1".
        String uri = "vless://" + UUID + "@de.example:8443?security=reality&sni=www.example.com&pbk=PUBKEY"
                + "&sid=ab12&spx=%2Fx&flow=xtls-rprx-vision&type=tcp#Berlin%201";
        assertEquals("Berlin 1", VlessUriParser.parseUri(uri).remark);

        // Expected layout: inbound 0 is the local HTTP listener on loopback at LOCAL_HTTP_PORT,
        // inbound 1 is socks, and outbound 0 is the proxy with its vnext server and user.
        JSONObject config = new JSONObject(VlessUriParser.buildXrayConfigJson(uri));
        JSONObject http = config.getJSONArray("inbounds").getJSONObject(0);
        assertEquals(VlessUriParser.LOCAL_HTTP_PORT, http.getInt("port"));
        assertEquals("127.0.0.1", http.getString("listen"));
        assertEquals("socks", config.getJSONArray("inbounds").getJSONObject(1).getString("protocol"));
        JSONObject proxy = config.getJSONArray("outbounds").getJSONObject(0);
        JSONObject vnext = proxy.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
        assertEquals("de.example", vnext.getString("address"));
        assertEquals(8443, vnext.getInt("port"));
        JSONObject user = vnext.getJSONArray("users").getJSONObject(0);
        assertEquals(UUID, user.getString("id"));
        assertEquals("none", user.getString("encryption"));
        assertEquals("xtls-rprx-vision", user.getString("flow"));

        JSONObject stream = proxy.getJSONObject("streamSettings");
        assertEquals("tcp", stream.getString("network"));
        assertEquals("reality", stream.getString("security"));
        JSONObject reality = stream.getJSONObject("realitySettings");
        assertEquals("www.example.com", reality.getString("serverName"));
        // The URI has no fp parameter, so "chrome" is asserted as the default fingerprint.
        assertEquals("chrome", reality.getString("fingerprint"));
        assertEquals("PUBKEY", reality.getString("publicKey"));
        assertEquals("ab12", reality.getString("shortId"));
        assertEquals("/x", reality.getString("spiderX"));
        // The first routing rule is expected to send its traffic to the direct outbound.
        assertEquals("direct", config.getJSONObject("routing").getJSONArray("rules").getJSONObject(0).getString("outboundTag"));
    }

    @Test
    public void tlsWithWebSocket() throws Exception {
        // Upper-case "TLS" should still select tlsSettings. The alpn value "h2,%20http/1.1" should
        // split on the comma and be trimmed into two entries, and allowInsecure=1 should become a
        // JSON boolean true.
        JSONObject stream = stream("vless://" + UUID + "@us.example:443?security=TLS&fp=firefox&alpn=h2,%20http/1.1"
                + "&allowInsecure=1&type=ws&host=cdn.example&path=%2Fws");
        JSONObject tls = stream.getJSONObject("tlsSettings");
        // There is no sni parameter here, so serverName is expected to fall back to the host in
        // the URI's authority.
        assertEquals("us.example", tls.getString("serverName"));
        assertEquals("firefox", tls.getString("fingerprint"));
        assertTrue(tls.getBoolean("allowInsecure"));
        // org.json escapes the slash when it prints an array, hence the "http\/1.1" in the
        // expected text.
        assertEquals("[\"h2\",\"http\\/1.1\"]", tls.getJSONArray("alpn").toString());
        assertFalse(stream.has("realitySettings"));
        JSONObject ws = stream.getJSONObject("wsSettings");
        assertEquals("/ws", ws.getString("path"));
        assertEquals("cdn.example", ws.getJSONObject("headers").getString("Host"));
    }

    @Test
    public void otherStreamNetworks() throws Exception {
        String base = "vless://" + UUID + "@h.example:443?";
        // mode=multi should set multiMode to true; without a mode parameter the key should be
        // absent altogether, not false.
        JSONObject grpc = stream(base + "type=grpc&serviceName=svc&mode=multi").getJSONObject("grpcSettings");
        assertEquals("svc", grpc.getString("serviceName"));
        assertTrue(grpc.getBoolean("multiMode"));
        assertFalse(stream(base + "type=grpc&serviceName=svc").getJSONObject("grpcSettings").has("multiMode"));

        JSONObject upgrade = stream(base + "type=httpupgrade&host=up.example").getJSONObject("httpupgradeSettings");
        // No path is given, so the httpupgrade path is expected to default to "/".
        assertEquals("/", upgrade.getString("path"));
        assertEquals("up.example", upgrade.getString("host"));

        JSONObject xhttp = stream(base + "type=xhttp&path=%2Fx&mode=packet-up").getJSONObject("xhttpSettings");
        assertEquals("/x", xhttp.getString("path"));
        assertEquals("packet-up", xhttp.getString("mode"));

        // Without type or security parameters the stream should be plain tcp with security "none".
        // headerType=http adds a tcpSettings header, while a bare type=tcp leaves tcpSettings out.
        JSONObject tcp = stream(base + "headerType=http");
        assertEquals("none", tcp.getString("security"));
        assertEquals("http", tcp.getJSONObject("tcpSettings").getJSONObject("header").getString("type"));
        assertFalse(stream(base + "type=tcp").has("tcpSettings"));
    }

    @Test
    public void invalidUrisAreRefused() throws Exception {
        // The four cases are null, a wrong scheme, no user id and no port. fail throws
        // AssertionError, which the IllegalArgumentException catch does not swallow, so an
        // accepted URI still fails the test.
        String[] invalid = {null, "vmess://" + UUID + "@h.example:443", "vless://h.example:443", "vless://" + UUID + "@h.example"};
        for (String uri : invalid) {
            try {
                VlessUriParser.buildXrayConfigJson(uri);
                fail("accepted " + uri);
            } catch (IllegalArgumentException expected) {
                assertTrue(expected.getMessage().startsWith("Invalid VLESS URI"));
            }
        }
    }
}
