package com.app.filmyandroydd.vpn;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses vless:// URIs and builds a minimal xray-core JSON config.
 * Supports REALITY (pbk/sid), TLS, and common stream networks.
 */
public class VlessUriParser {

    /**
     * These are the ports of the two loopback inbounds in the built config: SOCKS listens on 10809
     * and HTTP on 10808.
     */
    public static final int LOCAL_SOCKS_PORT = 10809;
    public static final int LOCAL_HTTP_PORT = 10808;

    /**
     * Mutable holder whose field initializers act as defaults when a parameter is absent. For
     * encryption, security, type and fp, an empty value also keeps the default, while the other
     * string fields accept an empty value as given.
     */
    public static class ParsedVless {
        public String uuid;
        public String host;
        public int port;
        public String encryption = "none";
        public String flow = "";
        public String security = "none";
        public String type = "tcp";
        public String sni = "";
        public String fp = "chrome";
        public String pbk = "";
        public String sid = "";
        public String spx = "";
        public String alpn = "";
        public String hostHeader = "";
        public String path = "";
        public String serviceName = "";
        public String mode = "";
        public String headerType = "";
        public boolean allowInsecure = false;
        public String remark;
    }

    public static ParsedVless parseUri(String vlessUri) {
        if (vlessUri == null || !vlessUri.trim().toLowerCase().startsWith("vless://")) {
            throw new IllegalArgumentException("Invalid VLESS URI: must start with vless://");
        }

        String body = vlessUri.trim();
        String remark = "";
        int hashIdx = body.indexOf('#');
        if (hashIdx != -1) {
            remark = urlDecode(body.substring(hashIdx + 1));
            body = body.substring(0, hashIdx);
        }

        // URI.create throws IllegalArgumentException on malformed text, which is the same
        // exception type used here. getPort returns -1 when no port is given, and the check below
        // rejects that.
        URI uri = URI.create(body);
        String uuid = uri.getUserInfo();
        String host = uri.getHost();
        int port = uri.getPort();
        if (uuid == null || uuid.isEmpty() || host == null || host.isEmpty() || port <= 0) {
            throw new IllegalArgumentException("Invalid VLESS URI: missing uuid, host, or port");
        }

        ParsedVless p = new ParsedVless();
        p.uuid = uuid;
        p.host = host;
        p.port = port;
        p.remark = remark;

        // The raw query is used so parseQuery can split on & and = before percent-decoding.
        // Decoding first would let an encoded & or = inside a value break the split.
        Map<String, String> q = parseQuery(uri.getRawQuery());
        if (q.containsKey("encryption") && !q.get("encryption").isEmpty()) p.encryption = q.get("encryption");
        if (q.containsKey("flow")) p.flow = q.get("flow");
        // security and type are lower-cased because buildXrayConfigJson compares them against
        // exact lower-case strings.
        if (q.containsKey("security") && !q.get("security").isEmpty()) p.security = q.get("security").toLowerCase();
        if (q.containsKey("type") && !q.get("type").isEmpty()) p.type = q.get("type").toLowerCase();
        if (q.containsKey("sni")) p.sni = q.get("sni");
        if (q.containsKey("fp") && !q.get("fp").isEmpty()) p.fp = q.get("fp");
        if (q.containsKey("pbk")) p.pbk = q.get("pbk");
        if (q.containsKey("sid")) p.sid = q.get("sid");
        if (q.containsKey("spx")) p.spx = q.get("spx");
        if (q.containsKey("alpn")) p.alpn = q.get("alpn");
        if (q.containsKey("host")) p.hostHeader = q.get("host");
        if (q.containsKey("path")) p.path = q.get("path");
        if (q.containsKey("serviceName")) p.serviceName = q.get("serviceName");
        if (q.containsKey("mode")) p.mode = q.get("mode");
        if (q.containsKey("headerType")) p.headerType = q.get("headerType");
        // Only "1" or "true" in any case enable allowInsecure. A missing key gives null, which
        // both tests reject.
        String insecure = q.get("allowInsecure");
        p.allowInsecure = "1".equals(insecure) || "true".equalsIgnoreCase(insecure);

        return p;
    }

    /**
     * Can throw IllegalArgumentException from parseUri for a bad link, and JSONException from the
     * org.json builders.
     */
    public static String buildXrayConfigJson(String vlessUri) throws JSONException {
        ParsedVless p = parseUri(vlessUri);

        JSONObject root = new JSONObject();

        JSONObject log = new JSONObject();
        log.put("loglevel", "warning");
        root.put("log", log);

        JSONObject dns = new JSONObject();
        JSONArray dnsServers = new JSONArray();
        dnsServers.put("localhost");
        dns.put("servers", dnsServers);
        root.put("dns", dns);

        JSONArray inbounds = new JSONArray();

        // Sniffing http and tls lets xray learn the requested domain from the traffic itself, not
        // just the destination IP.
        JSONObject httpIn = new JSONObject();
        httpIn.put("tag", "http-in");
        httpIn.put("listen", "127.0.0.1");
        httpIn.put("port", LOCAL_HTTP_PORT);
        httpIn.put("protocol", "http");
        JSONObject httpSniffing = new JSONObject();
        httpSniffing.put("enabled", true);
        httpSniffing.put("destOverride", new JSONArray().put("http").put("tls"));
        httpIn.put("sniffing", httpSniffing);
        inbounds.put(httpIn);

        JSONObject socksIn = new JSONObject();
        socksIn.put("tag", "socks-in");
        socksIn.put("listen", "127.0.0.1");
        socksIn.put("port", LOCAL_SOCKS_PORT);
        socksIn.put("protocol", "socks");
        JSONObject socksSettings = new JSONObject();
        // udp=true lets the SOCKS inbound relay UDP as well as TCP.
        socksSettings.put("udp", true);
        socksIn.put("settings", socksSettings);
        inbounds.put(socksIn);
        root.put("inbounds", inbounds);

        JSONArray outbounds = new JSONArray();
        JSONObject proxy = new JSONObject();
        proxy.put("tag", "proxy");
        proxy.put("protocol", "vless");

        JSONObject user = new JSONObject();
        user.put("id", p.uuid);
        user.put("encryption", p.encryption);
        // flow is written only when the link supplied a non-empty value.
        if (!p.flow.isEmpty()) user.put("flow", p.flow);

        JSONObject vnext = new JSONObject();
        vnext.put("address", p.host);
        vnext.put("port", p.port);
        vnext.put("users", new JSONArray().put(user));

        JSONObject settings = new JSONObject();
        settings.put("vnext", new JSONArray().put(vnext));
        proxy.put("settings", settings);

        JSONObject stream = new JSONObject();
        stream.put("network", p.type);
        stream.put("security", p.security);

        // Only reality and tls get a settings block, and any other security value leaves just its
        // name in the stream. Both blocks use the server host as serverName when sni is empty.
        if ("reality".equals(p.security)) {
            JSONObject reality = new JSONObject();
            reality.put("serverName", p.sni.isEmpty() ? p.host : p.sni);
            reality.put("fingerprint", p.fp.isEmpty() ? "chrome" : p.fp);
            // Inside the reality block, publicKey is written even when pbk is empty, whereas
            // shortId and spiderX are added only when set.
            reality.put("publicKey", p.pbk);
            if (!p.sid.isEmpty()) reality.put("shortId", p.sid);
            if (!p.spx.isEmpty()) reality.put("spiderX", p.spx);
            stream.put("realitySettings", reality);
        } else if ("tls".equals(p.security)) {
            JSONObject tls = new JSONObject();
            tls.put("serverName", p.sni.isEmpty() ? p.host : p.sni);
            tls.put("fingerprint", p.fp.isEmpty() ? "chrome" : p.fp);
            tls.put("allowInsecure", p.allowInsecure);
            if (!p.alpn.isEmpty()) {
                JSONArray alpn = new JSONArray();
                // alpn is a comma list that is trimmed with blank items dropped. For example, "h2,
                // http/1.1," gives ["h2","http/1.1"].
                for (String a : p.alpn.split(",")) {
                    String t = a.trim();
                    if (!t.isEmpty()) alpn.put(t);
                }
                tls.put("alpn", alpn);
            }
            stream.put("tlsSettings", tls);
        }

        // ws, httpupgrade and xhttp default the path to "/". Plain tcp gets a settings block only
        // when headerType is http, and any other type gets none.
        if ("ws".equals(p.type)) {
            JSONObject ws = new JSONObject();
            ws.put("path", p.path.isEmpty() ? "/" : p.path);
            if (!p.hostHeader.isEmpty()) {
                ws.put("headers", new JSONObject().put("Host", p.hostHeader));
            }
            stream.put("wsSettings", ws);
        } else if ("grpc".equals(p.type)) {
            JSONObject grpc = new JSONObject();
            grpc.put("serviceName", p.serviceName);
            // multiMode is set only for mode=multi in any case, and every other mode leaves it
            // out.
            if ("multi".equalsIgnoreCase(p.mode)) {
                grpc.put("multiMode", true);
            }
            stream.put("grpcSettings", grpc);
        } else if ("httpupgrade".equals(p.type)) {
            JSONObject hu = new JSONObject();
            hu.put("path", p.path.isEmpty() ? "/" : p.path);
            if (!p.hostHeader.isEmpty()) hu.put("host", p.hostHeader);
            stream.put("httpupgradeSettings", hu);
        } else if ("xhttp".equals(p.type)) {
            JSONObject xh = new JSONObject();
            xh.put("path", p.path.isEmpty() ? "/" : p.path);
            if (!p.hostHeader.isEmpty()) xh.put("host", p.hostHeader);
            // For xhttp, the mode is passed through unchanged when present.
            if (!p.mode.isEmpty()) xh.put("mode", p.mode);
            stream.put("xhttpSettings", xh);
        } else if ("tcp".equals(p.type) && "http".equalsIgnoreCase(p.headerType)) {
            JSONObject tcp = new JSONObject();
            JSONObject header = new JSONObject();
            header.put("type", "http");
            tcp.put("header", header);
            stream.put("tcpSettings", tcp);
        }

        proxy.put("streamSettings", stream);
        // xray treats the first outbound as the default, so the proxy comes first and any
        // connection not matched by a rule goes through it.
        outbounds.put(proxy);

        JSONObject direct = new JSONObject();
        direct.put("tag", "direct");
        direct.put("protocol", "freedom");
        outbounds.put(direct);
        root.put("outbounds", outbounds);

        JSONObject routing = new JSONObject();
        // AsIs makes routing match destinations without resolving domains, so the ip rule below
        // only catches connections addressed by IP.
        routing.put("domainStrategy", "AsIs");
        JSONArray rules = new JSONArray();
        JSONObject ruleBlock = new JSONObject();
        ruleBlock.put("type", "field");
        // Loopback and the three private IPv4 ranges go out through the direct outbound instead of
        // the proxy.
        ruleBlock.put("ip", new JSONArray()
            .put("127.0.0.0/8")
            .put("10.0.0.0/8")
            .put("172.16.0.0/12")
            .put("192.168.0.0/16"));
        ruleBlock.put("outboundTag", "direct");
        rules.put(ruleBlock);
        routing.put("rules", rules);
        root.put("routing", routing);

        return root.toString();
    }

    /**
     * Each pair is split on its first =, and a pair with no = or an empty key is skipped. A later
     * duplicate key overwrites an earlier one, and an empty value is kept as "". For example,
     * "a=1&=2&b&a=3&c=" gives {a=3, c=""}.
     */
    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String key = urlDecode(pair.substring(0, eq));
            String val = urlDecode(pair.substring(eq + 1));
            map.put(key, val);
        }
        return map;
    }

    /**
     * UTF-8 is a charset every Java runtime must support, so the raw-text fallback is not reached.
     * URLDecoder also turns + into a space and throws IllegalArgumentException on a malformed %
     * escape.
     */
    private static String urlDecode(String v) {
        try {
            return URLDecoder.decode(v, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return v;
        }
    }
}
