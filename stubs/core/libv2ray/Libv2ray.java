// Stand-in for the native libv2ray binding (the proxy core, a gomobile-built AAR that no registry
// serves here). It proxies nothing: see CoreController.
package libv2ray;

public abstract class Libv2ray {
    private Libv2ray() {}

    /** The stand-in reads no assets, so there is no environment to set up. */
    public static void initCoreEnv(String envPath, String key) {}

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }

    /** Times a TCP connect to the config's "proxy" outbound; -1 when it cannot connect. */
    public static long measureOutboundDelay(String configJson, String url) throws Exception {
        return CoreController.connectDelay(configJson);
    }
}
