/*
 * Stand-in for the Xray core binding's controller (see Libv2ray): it runs no proxy, it only keeps
 * the config it was started with and calls the handler's startup and shutdown.
 */
package libv2ray;

public class CoreController {
    private final CoreCallbackHandler handler;
    private String configJson;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public void startLoop(String configJson, int tunFd) throws Exception {
        this.configJson = configJson;
        handler.startup();
    }

    public void stopLoop() throws Exception {
        handler.shutdown();
    }
}
