/*
 * Immutable server entry whose constructor normalizes every input, so no field is ever null, and
 * which derives its display labels from those fields.
 */
package com.app.filmyandroydd.vpn;

/**
 * VLESS / XTLS Reality server returned by vless.php API.
 */
public class VlessServer {
    public final String id;
    public final String name;
    public final String uri;
    public final String country;
    public final int durationMinutes;
    public final String targetRoute;

    public VlessServer(String id, String name, String uri, String country, int durationMinutes, String targetRoute) {
        this.id = id != null ? id : "";
        this.name = name != null ? name : "";
        this.uri = uri != null ? uri : "";
        // Country is trimmed and lower-cased, and a null or blank value becomes xx. For example, "
        // US " becomes "us".
        this.country = country != null && !country.trim().isEmpty() ? country.trim().toLowerCase() : "xx";
        // Negative durations are clamped to 0, which isUnlimited reports as unlimited.
        this.durationMinutes = Math.max(0, durationMinutes);
        this.targetRoute = targetRoute != null ? targetRoute : "all";
    }

    public boolean isUnlimited() {
        return durationMinutes <= 0;
    }

    public String getDurationLabel() {
        return isUnlimited() ? "Unlimited" : durationMinutes + " min";
    }

    /**
     * The badge comes from a substring test on the whole lower-cased URI, with reality checked
     * first. A URI with security=tls gives VLESS TLS, and one with no security parameter gives
     * VLESS.
     */
    public String getProtocolBadge() {
        String low = uri.toLowerCase();
        if (low.contains("security=reality")) return "XTLS Reality";
        if (low.contains("security=tls")) return "VLESS TLS";
        return "VLESS";
    }
}
