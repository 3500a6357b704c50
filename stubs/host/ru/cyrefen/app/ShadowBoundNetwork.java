package ru.cyrefen.app;

import android.net.Network;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * The device's part under Robolectric: Network.openConnection binds the connection to that network
 * through libcore (InetAddress.getAllByNameOnNet), which a JVM lacks. Here every network is the
 * machine's own, so the connection opens as a plain one.
 */
@Implements(Network.class)
public class ShadowBoundNetwork extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
