// Stand-in for the AmneziaWG tunnel statistics: the peers of a raised tunnel and their handshakes.
package org.amnezia.awg.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Statistics {
    private final Map<String, PeerStats> peers = new LinkedHashMap<>();

    void add(String key, long handshakeMillis) {
        peers.put(key, new PeerStats(handshakeMillis));
    }

    public List<String> peers() {
        return new ArrayList<>(peers.keySet());
    }

    public PeerStats peer(String key) {
        return peers.get(key);
    }

    /**
     * This stub always returns 0, while the AmneziaWG library sums the bytes its peers received;
     * totalTx is the same for bytes sent.
     */
    public long totalRx() {
        return 0;
    }

    public long totalTx() {
        return 0;
    }

    public static class PeerStats {
        private final long handshake;

        PeerStats(long handshake) {
            this.handshake = handshake;
        }

        public long latestHandshakeEpochMillis() {
            return handshake;
        }
    }
}
