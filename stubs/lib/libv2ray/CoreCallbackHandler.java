// Stand-in for libv2ray (the xray core of the reserve channel, not served by any registry here).
package libv2ray;

public interface CoreCallbackHandler {
    long startup();

    long shutdown();

    long onEmitStatus(long level, String status);
}
