// Stand-in for the AmneziaWG tunnel backend (a VPN engine, not rebuilt here): it keeps each tunnel's
// state and config and reports statistics from that config. No packets move.
package org.amnezia.awg.backend;

import java.util.HashMap;
import java.util.Map;
import org.amnezia.awg.config.Config;

public class Backend {
    private final Map<Tunnel, Statistics> up = new HashMap<>();

    /** Raises or drops the tunnel; the tunnel hears of a change through onStateChange. */
    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
        if (state == Tunnel.State.UP && config == null) throw new IllegalArgumentException("no config");
        boolean wasUp = up.containsKey(tunnel);
        if (state == Tunnel.State.UP) {
            // A peer with an Endpoint answers the handshake as the tunnel comes up; one without never does.
            Statistics stats = new Statistics();
            long now = System.currentTimeMillis();
            for (Map<String, String> peer : config.getPeers()) {
                stats.add(peer.get("PublicKey"), peer.containsKey("Endpoint") ? now : 0L);
            }
            up.put(tunnel, stats);
        } else {
            up.remove(tunnel);
        }
        if (wasUp != (state == Tunnel.State.UP)) tunnel.onStateChange(state);
        return state;
    }

    public synchronized Statistics getStatistics(Tunnel tunnel) {
        Statistics stats = up.get(tunnel);
        return stats != null ? stats : new Statistics();
    }
}
