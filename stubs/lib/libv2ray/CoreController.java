// Stand-in for libv2ray's core controller: it "runs" only on a config that parses as JSON. No packets move.
package libv2ray;

import org.json.JSONException;
import org.json.JSONObject;

public class CoreController {
    private final CoreCallbackHandler handler;
    private volatile boolean running;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public void startLoop(String config, int tunFd) throws Exception {
        try {
            new JSONObject(config);
        } catch (JSONException e) {
            handler.onEmitStatus(1, "config: " + e.getMessage());
            return;
        }
        running = true;
        handler.startup();
    }

    public void stopLoop() {
        if (!running) return;
        running = false;
        handler.shutdown();
    }

    public boolean isRunning() {
        return running;
    }
}
