package com.fenbenex.video_harbor;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Robolectric runs Android's network-bound connections on the desktop JDK, which lacks the per-network DNS lookup
 * that android.net.Network calls; here a bound network resolves names the ordinary way.
 */
@Implements(Network.class)
public class ShadowBoundNetwork extends ShadowNetwork {
    /**
     * Names resolve through the JVM's default resolver, so the bound network plays no part in
     * which addresses come back.
     */
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }
}
