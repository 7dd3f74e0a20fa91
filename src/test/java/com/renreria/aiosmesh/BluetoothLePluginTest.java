/*
 * Drives the BluetoothLe plugin through AppHost against Robolectric's Bluetooth shadows. Each test
 * calls start first, which sets the adapter's power state, its name and the granted permissions,
 * and only then builds AppHost. The tests cover advertising start and stop, rejection when
 * Bluetooth was off at load, and scan filtering with one entry per device. They also cover the
 * scan-permission check and the cleanup that destroying the activity performs. Scan results are
 * pushed straight into the callback the plugin registered with the shadow scanner, and then read
 * back through getDiscoveredDevices.
 */
package com.renreria.aiosmesh;

import static android.Manifest.permission.BLUETOOTH_ADVERTISE;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLePluginTest {
    /**
     * All tests share the default adapter, whose shadow state the start helper resets for each
     * test.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /** The plugin fetches the advertiser and scanner at load, so Bluetooth is set up first. */
    private AppHost start(boolean bluetoothOn, String... granted) {
        shadowOf(adapter).setEnabled(bluetoothOn);
        adapter.setName("mesh");
        // Permissions not listed stay ungranted, so a test grants only the ones it needs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        return new AppHost();
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    private static BluetoothDevice peer(String address, String name) {
        // The device is looked up by address, and its name is set on the shadow so scan results
        // report it.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void advertisesUntilStopped() throws Exception {
        AppHost host = start(true, BLUETOOTH_ADVERTISE);

        // Stopping before any start is rejected with a message rather than silently succeeding.
        assertEquals("Not advertising", host.error("BluetoothLe", "stopAdvertising", "{}"));
        assertTrue(host.call("BluetoothLe", "startAdvertising", "{}").getBoolean("success"));
        // A second start while already advertising is still accepted as a success.
        assertTrue(host.call("BluetoothLe", "startAdvertising", "{}").getBoolean("success"));
        assertTrue(host.call("BluetoothLe", "isAdvertising", "{}").getJSONObject("data").getBoolean("isAdvertising"));
        assertTrue(host.call("BluetoothLe", "stopAdvertising", "{}").getBoolean("success"));
        assertFalse(host.call("BluetoothLe", "isAdvertising", "{}").getJSONObject("data").getBoolean("isAdvertising"));
        // A count of 0 after stop shows that no advertisement stays registered, despite the two
        // starts.
        assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
    }

    @Test
    public void advertisingIsUnsupportedWhenBluetoothWasOffAtStart() throws Exception {
        // Bluetooth is off when the plugin loads, so advertising is rejected even though the
        // permission is granted.
        AppHost host = start(false, BLUETOOTH_ADVERTISE);

        assertEquals("BLE advertising not supported", host.error("BluetoothLe", "startAdvertising", "{}"));
    }

    @Test
    public void scanListsEachMeshPeerOnce() throws Exception {
        AppHost host = start(true, BLUETOOTH_SCAN, BLUETOOTH_CONNECT);

        assertTrue(host.call("BluetoothLe", "startScanning", "{}").getBoolean("success"));
        // The scan the plugin starts must carry exactly one filter, on the service UUID below.
        List<ScanFilter> filters = scanner().getActiveScans().get(0).scanFilters();
        assertEquals(1, filters.size());
        assertEquals(ParcelUuid.fromString("0000feed-0000-1000-8000-00805f9b34fb"), filters.get(0).getServiceUuid());

        // The test uses the plugin's own registered callback, so the results reach the plugin as
        // the scanner would deliver them.
        ScanCallback callback = scanner().getScanCallbacks().iterator().next();
        ScanResult first = new ScanResult(peer("00:11:22:33:44:55", "peer-a"), null, -50, 0);
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, first);
        // The batch repeats the first device and adds a second one, so three results arrive for
        // two addresses.
        callback.onBatchScanResults(Arrays.asList(first, new ScanResult(peer("66:77:88:99:AA:BB", "peer-b"), null, -60, 0)));

        JSONObject found = host.call("BluetoothLe", "getDiscoveredDevices", "{}").getJSONObject("data");
        // The count is 2, not 3, because the repeated address is kept once.
        assertEquals(2, found.getInt("count"));
        JSONArray devices = found.getJSONArray("devices");
        // Comparing the whole string fixes every field and the key order, including an RSSI of -50
        // coming out as signalStrength 100.
        assertEquals("{\"deviceId\":\"00:11:22:33:44:55\",\"deviceName\":\"peer-a\",\"resonanceHash\":\"00:11:22:33:44:55\","
                + "\"signalStrength\":100,\"transport\":\"bluetooth-le\"}", devices.getJSONObject(0).toString());
        // The second entry is peer-b, which follows the order in which devices were first seen.
        assertEquals("peer-b", devices.getJSONObject(1).getString("deviceName"));

        // A second startScanning while a scan runs still reports success.
        assertTrue(host.call("BluetoothLe", "startScanning", "{}").getBoolean("success"));
        assertTrue(host.call("BluetoothLe", "stopScanning", "{}").getBoolean("success"));
        assertFalse(host.call("BluetoothLe", "isScanning", "{}").getJSONObject("data").getBoolean("isScanning"));
        // Stopping the scan unregisters the plugin's callback from the scanner.
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    @Test
    public void scanNeedsTheScanPermission() throws Exception {
        AppHost host = start(true, BLUETOOTH_CONNECT);

        // Only CONNECT is granted, so the rejection names the missing SCAN permission.
        assertEquals("Missing permission: BLUETOOTH_SCAN", host.error("BluetoothLe", "startScanning", "{}"));
    }

    @Test
    public void destroyStopsTheAdvertisementAndTheScan() throws Exception {
        AppHost host = start(true, BLUETOOTH_ADVERTISE, BLUETOOTH_SCAN);
        host.call("BluetoothLe", "startAdvertising", "{}");
        host.call("BluetoothLe", "startScanning", "{}");
        // One registered advertisement before destroy makes the drop to 0 below meaningful.
        assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());

        // Destroying the activity is expected to end both the advertisement and the scan without
        // any stop call.
        host.controller.destroy();

        assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }
}
