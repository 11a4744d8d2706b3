/*
 * Stand-in for the Xray core binding's callback interface (see Libv2ray).
 */
package libv2ray;

public interface CoreCallbackHandler {
    long startup();

    long shutdown();

    long onEmitStatus(long code, String message);
}
