/*
 * Stand-in for the Xray proxy core's Android binding (libv2ray), which no package registry serves.
 * It holds only the members VlessVpnService calls and runs no proxy: a controller keeps the config
 * it is started with and reports startup and shutdown to its handler.
 */
package libv2ray;

public final class Libv2ray {
    private Libv2ray() {
    }

    /** The stand-in keeps no assets, so there is nothing to set up. */
    public static void initCoreEnv(String envPath, String key) {
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }
}
