/*
 * Exposes Wi-Fi Direct peer discovery and connection to the app's JavaScript layer. load obtains
 * the WifiP2pManager, opens a channel on the main looper and registers a broadcast receiver.
 * startDiscovery only asks the framework to search; on each peers-changed broadcast the receiver
 * requests the peer list and replaces discoveredPeers with it. getPeers serializes that latest
 * list, while connect and disconnect hand requests to the framework and settle the promise from
 * its listener.
 */
package com.renreria.aiosmesh;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "WifiDirect")
public class WifiDirectPlugin extends Plugin {
    private static final String TAG = "WifiDirectPlugin";

    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    private BroadcastReceiver receiver;
    /**
     * Replaced wholesale on each peers-changed broadcast, so it holds the latest reported list
     * rather than an accumulation. A reader between clear and addAll can see it empty.
     */
    private final List<WifiP2pDevice> discoveredPeers = new CopyOnWriteArrayList<>();
    /**
     * Set when the discovery request succeeds, and cleared when a stop succeeds or a start fails.
     */
    private boolean isDiscovering = false;

    /**
     * Below TIRAMISU there is no NEARBY_WIFI_DEVICES permission to check, so this returns true.
     */
    private boolean hasNearbyWifiPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return ContextCompat.checkSelfPermission(
                getContext(),
                Manifest.permission.NEARBY_WIFI_DEVICES
        ) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean ensureNearbyWifiPermission(PluginCall call) {
        if (!hasNearbyWifiPermission()) {
            call.reject("Missing permission: NEARBY_WIFI_DEVICES");
            return false;
        }
        return true;
    }

    @Override
    public void load() {
        // getSystemService returns null on devices without Wi-Fi Direct. In that case no channel
        // or receiver is created, and every method guarded on manager rejects as unsupported.
        manager = (WifiP2pManager) getContext().getSystemService(Context.WIFI_P2P_SERVICE);
        if (manager != null) {
            // The main looper makes the ActionListener and peer-list callbacks run on the main
            // thread; no channel-lost listener is given.
            channel = manager.initialize(getContext(), getContext().getMainLooper(), null);
            setupReceiver();
        }
    }

    @PluginMethod
    public void startDiscovery(final PluginCall call) {
        if (manager == null || channel == null) {
            call.reject("WiFi Direct not supported on this device");
            return;
        }
        if (!ensureNearbyWifiPermission(call)) {
            return;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasNearbyWifiPermission()) {
                call.reject("Missing permission: NEARBY_WIFI_DEVICES");
                return;
            }
            // Success only means the framework accepted the request. Peers arrive later through
            // the receiver, so getPeers may still be empty right after this resolves.
            manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    isDiscovering = true;
                    call.resolve();
                }

                @Override
                public void onFailure(int reason) {
                    isDiscovering = false;
                    call.reject("Discovery failed: " + reason);
                }
            });
        } catch (SecurityException se) {
            call.reject("Permission denied while starting discovery", se);
        } catch (Exception e) {
            call.reject("Failed to start discovery: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stopDiscovery(final PluginCall call) {
        if (manager == null || channel == null) {
            call.reject("WiFi Direct not supported");
            return;
        }
        if (!ensureNearbyWifiPermission(call)) {
            return;
        }

        try {
            // On failure isDiscovering keeps its previous value.
            manager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    isDiscovering = false;
                    call.resolve();
                }

                @Override
                public void onFailure(int reason) {
                    call.reject("Failed to stop discovery: " + reason);
                }
            });
        } catch (Exception e) {
            call.reject("Error: " + e.getMessage());
        }
    }

    /**
     * No permission check here: it only reads the list the receiver filled, iterating a
     * copy-on-write snapshot.
     */
    @PluginMethod
    public void getPeers(PluginCall call) {
        JSObject result = new JSObject();
        JSONArray peers = new JSONArray();

        for (WifiP2pDevice device : discoveredPeers) {
            try {
                JSONObject peerJson = new JSONObject();
                peerJson.put("deviceId", device.deviceAddress);
                peerJson.put("deviceName", device.deviceName);
                // resonanceHash repeats the MAC address and signalStrength is a fixed 100. This
                // matches the shape the BLE plugin returns, so both transports look alike to
                // callers.
                peerJson.put("resonanceHash", device.deviceAddress);
                peerJson.put("signalStrength", 100);
                peerJson.put("transport", "wifi-direct");
                peers.put(peerJson);
            } catch (JSONException e) {
                Log.e(TAG, "Error creating peer JSON", e);
            }
        }

        try {
            result.put("peers", peers);
            // count is read from the live list after the loop, so it can differ from the array
            // length if an entry failed or the list changed in between.
            result.put("count", discoveredPeers.size());
        } catch (Exception e) {
            call.reject("Error creating result: " + e.getMessage());
            return;
        }

        call.resolve(result);
    }

    @PluginMethod
    public void isDiscovering(PluginCall call) {
        JSObject result = new JSObject();
        result.put("isDiscovering", isDiscovering);
        call.resolve(result);
    }

    @PluginMethod
    public void connect(final PluginCall call) {
        // Expects a deviceAddress argument, such as a deviceId from getPeers. It is checked before
        // device support, so a missing argument gets its own message.
        String deviceAddress = call.getString("deviceAddress");
        if (deviceAddress == null) {
            call.reject("Device address required");
            return;
        }
        if (manager == null || channel == null) {
            call.reject("WiFi Direct not supported on this device");
            return;
        }
        if (!ensureNearbyWifiPermission(call)) {
            return;
        }

        WifiP2pConfig config = new WifiP2pConfig();
        // Only the address is set; the remaining WifiP2pConfig fields keep their defaults.
        config.deviceAddress = deviceAddress;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasNearbyWifiPermission()) {
                call.reject("Missing permission: NEARBY_WIFI_DEVICES");
                return;
            }
            // Resolves when the framework accepts the connect request; the connection itself
            // completes later.
            manager.connect(channel, config, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    call.resolve();
                }

                @Override
                public void onFailure(int reason) {
                    call.reject("Connection failed: " + reason);
                }
            });
        } catch (SecurityException se) {
            call.reject("Permission denied while connecting", se);
        } catch (Exception e) {
            call.reject("Error connecting: " + e.getMessage());
        }
    }

    @PluginMethod
    public void disconnect(final PluginCall call) {
        if (!ensureNearbyWifiPermission(call)) {
            return;
        }
        try {
            // removeGroup leaves the current Wi-Fi Direct group, which ends a connection made
            // through connect.
            manager.removeGroup(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    call.resolve();
                }

                @Override
                public void onFailure(int reason) {
                    call.reject("Disconnect failed: " + reason);
                }
            });
        } catch (Exception e) {
            call.reject("Error: " + e.getMessage());
        }
    }

    /**
     * Called once from load. onReceive only acts on PEERS_CHANGED, the broadcast that signals a
     * new peer list is available through requestPeers.
     */
    private void setupReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                    // Checked on every broadcast because the permission can be revoked after load.
                    if (!hasNearbyWifiPermission()) {
                        Log.w(TAG, "Skipping peer request: missing NEARBY_WIFI_DEVICES permission");
                        return;
                    }
                    try {
                        if (manager == null || channel == null) {
                            Log.w(TAG, "Skipping peer request: manager/channel unavailable");
                            return;
                        }
                        // requestPeers answers asynchronously on the channel's looper. The list is
                        // cleared and refilled there, so peers that have left also disappear from
                        // getPeers.
                        manager.requestPeers(channel, peersList -> {
                            discoveredPeers.clear();
                            discoveredPeers.addAll(peersList.getDeviceList());
                        });
                    } catch (SecurityException se) {
                        Log.w(TAG, "Missing NEARBY_WIFI_DEVICES while requesting peers", se);
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        
        getContext().registerReceiver(receiver, filter);
    }

    @Override
    protected void handleOnDestroy() {
        // receiver is only non-null when load found a manager, so unregistering is skipped on
        // devices without Wi-Fi Direct.
        if (receiver != null) {
            getContext().unregisterReceiver(receiver);
        }
    }
}
