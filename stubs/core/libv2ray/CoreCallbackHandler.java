// Stand-in for the native libv2ray binding (the proxy core, a gomobile-built AAR that no registry
// serves here): the callbacks the core makes into the app.
package libv2ray;

public interface CoreCallbackHandler {
    long startup();

    long shutdown();

    long onEmitStatus(long code, String status);
}
