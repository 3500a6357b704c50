// Stand-in for the AmneziaWG config parser: reads the [Interface] and [Peer] sections of a config text.
package org.amnezia.awg.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Config {
    private final Map<String, String> iface = new LinkedHashMap<>();
    private final List<Map<String, String>> peers = new ArrayList<>();

    public List<Map<String, String>> getPeers() {
        return peers;
    }

    /** Throws on text that is not a config: a line outside a section or without "=", or no [Interface]. */
    public static Config parse(InputStream stream) throws IOException {
        Config config = new Config();
        Map<String, String> section = null;
        boolean sawInterface = false;
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.replaceAll("#.*", "").trim();
            if (line.isEmpty()) continue;
            if (line.equalsIgnoreCase("[Interface]")) {
                section = config.iface;
                sawInterface = true;
            } else if (line.equalsIgnoreCase("[Peer]")) {
                section = new LinkedHashMap<>();
                config.peers.add(section);
            } else if (section != null && line.contains("=")) {
                int eq = line.indexOf('=');
                // Any key and value are kept as text here, whereas the AmneziaWG parser checks
                // attribute names, keys and addresses and throws BadConfigException on them.
                section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            } else {
                throw new IOException("bad config line: " + line);
            }
        }
        if (!sawInterface) throw new IOException("no [Interface] section");
        return config;
    }
}
