package com.renreria.aiosmesh.stubs;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * Stand-in for the device's Wi-Fi Direct radio, for the tests (registered in
 * robolectric.properties). Robolectric's shadow lacks peer discovery; this adds it. The peers in
 * range are only those a test puts there.
 */
@Implements(WifiP2pManager.class)
public class ShadowWifiP2pRadio extends ShadowWifiP2pManager {
    private static final List<WifiP2pDevice> peersInRange = new ArrayList<>();

    public static void setPeersInRange(WifiP2pDevice... peers) {
        peersInRange.clear();
        peersInRange.addAll(Arrays.asList(peers));
    }

    /** Like a radio that sees peers, this announces them once discovery has started. */
    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onSuccess();
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        });
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onSuccess);
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        WifiP2pDeviceList peers = new WifiP2pDeviceList(new ArrayList<>(peersInRange));
        new Handler(Looper.getMainLooper()).post(() -> listener.onPeersAvailable(peers));
    }
}
