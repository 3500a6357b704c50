// Stand-in for libv2ray (the xray core of the reserve channel, not served by any registry here).
package libv2ray;

public final class Libv2ray {
    private Libv2ray() {}

    public static void initCoreEnv(String assetsDir, String key) {}

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }
}
