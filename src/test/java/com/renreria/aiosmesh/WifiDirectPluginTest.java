/*
 * Drives the WifiDirect plugin through AppHost, with ShadowWifiP2pRadio acting as the
 * WifiP2pManager. That shadow reports the peers a test sets and posts its callbacks to the main
 * looper. The first test starts discovery, lists two peers, and then shrinks the set and sends the
 * peers-changed broadcast to see the list refresh. The other tests cover the rejection when the
 * nearby-Wi-Fi permission is missing and connect and disconnect, including a failure code set on
 * the shadow. The last one checks that the peer receiver is registered at load and removed when
 * the activity is destroyed.
 */
package com.renreria.aiosmesh;

import static android.Manifest.permission.NEARBY_WIFI_DEVICES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.renreria.aiosmesh.stubs.ShadowWifiP2pRadio;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class WifiDirectPluginTest {
    /**
     * One intent serves both to send the peers-changed broadcast and to look up the receivers
     * registered for it.
     */
    private static final Intent PEERS_CHANGED = new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
    /**
     * The application shadow both grants permissions and lists registered receivers.
     */
    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());

    /**
     * The grant must happen before AppHost is built; without it, no permission is granted.
     */
    private AppHost start(boolean nearbyWifiGranted) {
        if (nearbyWifiGranted) {
            application.grantPermissions(NEARBY_WIFI_DEVICES);
        }
        return new AppHost();
    }

    private static WifiP2pDevice peer(String address, String name) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = address;
        device.deviceName = name;
        return device;
    }

    @Test
    public void discoveryListsThePeersInRange() throws Exception {
        AppHost host = start(true);
        WifiP2pDevice phone = peer("02:00:00:00:00:01", "phone");
        // Peers are set before discovery, because the shadow's discoverPeers broadcasts a peers
        // change right after reporting success.
        ShadowWifiP2pRadio.setPeersInRange(phone, peer("02:00:00:00:00:02", "tablet"));

        assertTrue(host.call("WifiDirect", "startDiscovery", "{}").getBoolean("success"));
        assertTrue(host.call("WifiDirect", "isDiscovering", "{}").getJSONObject("data").getBoolean("isDiscovering"));
        JSONObject found = host.call("WifiDirect", "getPeers", "{}").getJSONObject("data");
        assertEquals(2, found.getInt("count"));
        String peers = found.getJSONArray("peers").toString();
        // The test uses contains rather than an index, so it does not depend on the order of peers
        // in the list.
        assertTrue(peers, peers.contains("{\"deviceId\":\"02:00:00:00:00:01\",\"deviceName\":\"phone\","
                + "\"resonanceHash\":\"02:00:00:00:00:01\",\"signalStrength\":100,\"transport\":\"wifi-direct\"}"));
        assertTrue(peers, peers.contains("\"deviceName\":\"tablet\""));

        // The tablet leaves, and the radio announces the change.
        ShadowWifiP2pRadio.setPeersInRange(phone);
        // Only the broadcast tells the plugin that the peer set changed; the new set is otherwise
        // unseen.
        RuntimeEnvironment.getApplication().sendBroadcast(PEERS_CHANGED);
        // Idling runs the receiver and the posted requestPeers callback, so the next getPeers sees
        // one peer.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, host.call("WifiDirect", "getPeers", "{}").getJSONObject("data").getInt("count"));

        assertTrue(host.call("WifiDirect", "stopDiscovery", "{}").getBoolean("success"));
        assertFalse(host.call("WifiDirect", "isDiscovering", "{}").getJSONObject("data").getBoolean("isDiscovering"));
    }

    @Test
    public void discoveryNeedsTheNearbyWifiPermission() throws Exception {
        AppHost host = start(false);

        assertEquals("Missing permission: NEARBY_WIFI_DEVICES", host.error("WifiDirect", "startDiscovery", "{}"));
    }

    @Test
    public void connectsToAPeerAndDisconnects() throws Exception {
        AppHost host = start(true);

        // A connect call without deviceAddress is rejected before the manager is used.
        assertEquals("Device address required", host.error("WifiDirect", "connect", "{}"));
        String address = "{\"deviceAddress\":\"02:00:00:00:00:01\"}";
        assertTrue(host.call("WifiDirect", "connect", address).getBoolean("success"));
        assertTrue(host.call("WifiDirect", "disconnect", "{}").getBoolean("success"));

        WifiP2pManager manager = (WifiP2pManager) host.controller.get().getSystemService(Context.WIFI_P2P_SERVICE);
        // The shadow fails the next action with BUSY, and the rejection message ends with that
        // numeric reason code.
        shadowOf(manager).setNextActionFailure(WifiP2pManager.BUSY);
        assertEquals("Connection failed: " + WifiP2pManager.BUSY, host.error("WifiDirect", "connect", address));
    }

    @Test
    public void destroyUnregistersThePeerReceiver() {
        AppHost host = start(true);
        // The receiver is already registered once the activity is set up, before any discovery
        // call.
        assertFalse(application.getReceiversForIntent(PEERS_CHANGED).isEmpty());

        host.controller.destroy();

        // After destroy, no receiver for the peers-changed action is left registered.
        assertTrue(application.getReceiversForIntent(PEERS_CHANGED).isEmpty());
    }
}
