// Stand-in for the AmneziaWG tunnel library (not served by any registry here): only what the app calls.
package org.amnezia.awg.backend;

/** A tunnel that a {@link Backend} raises and drops; it is told of each change of state. */
public interface Tunnel {
    String getName();

    void onStateChange(State newState);

    enum State { DOWN, UP }
}
