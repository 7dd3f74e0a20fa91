/*
 * Exposes Bluetooth LE advertising and scanning to the app's JavaScript layer as promise-returning
 * plugin methods. load captures the advertiser and scanner once. The start methods keep their
 * current AdvertiseCallback and ScanCallback in fields, so the same objects can later be handed to
 * the stop calls. Advertising and scanning share one fixed service UUID, so a scan finds other
 * devices running this advertiser. Scan callbacks gather devices into discoveredDevices, which
 * getDiscoveredDevices turns into JSON, and handleOnDestroy stops whatever the flags still report
 * as running.
 */
package com.renreria.aiosmesh;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "BluetoothLe")
public class BluetoothLePlugin extends Plugin {
    private static final String TAG = "BluetoothLePlugin";
    /**
     * Used both as the advertised service UUID and as the scan filter, so scanning only reports
     * devices that advertise this same UUID.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("0000feed-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeAdvertiser advertiser;
    private BluetoothLeScanner scanner;
    private AdvertiseCallback advertiseCallback;
    private ScanCallback scanCallback;
    /**
     * Entries are unique per device, since BluetoothDevice equality is by hardware address.
     * Stopping and restarting a scan keeps earlier entries. Scan results are added on the main
     * thread while getDiscoveredDevices reads the list on the plugin's thread.
     */
    private final List<BluetoothDevice> discoveredDevices = new CopyOnWriteArrayList<>();
    /**
     * Set only from the advertise callback, on success or failure, and cleared by stopAdvertising.
     * handleOnDestroy reads it to decide whether to stop.
     */
    private boolean isAdvertising = false;
    /**
     * Set as soon as startScan returns, before any result arrives, and cleared by stopScanning or
     * onScanFailed.
     */
    private boolean isScanning = false;

    /**
     * Runtime check against the app context; any result other than PERMISSION_GRANTED counts as
     * missing.
     */
    private boolean hasAndroidPermission(String permission) {
        return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Each ensure helper rejects the call itself when it returns false, so callers only need to
     * return. Below API level S no advertise permission is checked.
     */
    private boolean ensureAdvertisePermission(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                !hasAndroidPermission(Manifest.permission.BLUETOOTH_ADVERTISE)) {
            call.reject("Missing permission: BLUETOOTH_ADVERTISE");
            return false;
        }
        return true;
    }

    /**
     * Below S, scanning is gated on ACCESS_FINE_LOCATION instead of BLUETOOTH_SCAN; on S and
     * above, location is not checked here.
     */
    private boolean ensureScanPermission(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!hasAndroidPermission(Manifest.permission.BLUETOOTH_SCAN)) {
                call.reject("Missing permission: BLUETOOTH_SCAN");
                return false;
            }
            return true;
        }
        if (!hasAndroidPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            call.reject("Missing permission: ACCESS_FINE_LOCATION");
            return false;
        }
        return true;
    }

    /**
     * Below S this returns true without checking. On S and above it requires BLUETOOTH_CONNECT,
     * which getDiscoveredDevices needs before it reads names and addresses.
     */
    private boolean ensureConnectPermission(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                !hasAndroidPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
            call.reject("Missing permission: BLUETOOTH_CONNECT");
            return false;
        }
        return true;
    }

    @Override
    public void load() {
        // Advertiser and scanner are only obtained when an adapter exists and is enabled at load
        // time. If Bluetooth is off then, both stay null, and the start methods reject as not
        // supported even after Bluetooth is turned on.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
            scanner = bluetoothAdapter.getBluetoothLeScanner();
        }
    }

    @PluginMethod
    public void startAdvertising(final PluginCall call) {
        if (advertiser == null) {
            call.reject("BLE advertising not supported");
            return;
        }
        if (!ensureAdvertisePermission(call)) {
            return;
        }

        try {
            // Low-latency mode with high transmit power, and connectable so that peers can connect
            // as well as discover.
            AdvertiseSettings settings = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .setConnectable(true)
                    .build();

            // The device name travels alongside the service UUID. A long name can exceed the
            // advertising packet size, and the platform reports that through onStartFailure.
            AdvertiseData data = new AdvertiseData.Builder()
                    .addServiceUuid(new ParcelUuid(SERVICE_UUID))
                    .setIncludeDeviceName(true)
                    .build();

            // A second start replaces the first, which is stopped so that it is not left running.
            if (advertiseCallback != null) {
                advertiser.stopAdvertising(advertiseCallback);
            }
            // The promise is settled from this callback rather than from this method, so the call
            // stays pending until the Bluetooth stack reports the outcome.
            advertiseCallback = new AdvertiseCallback() {
                @Override
                public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                    isAdvertising = true;
                    call.resolve();
                }

                @Override
                public void onStartFailure(int errorCode) {
                    isAdvertising = false;
                    call.reject("Advertising failed: " + errorCode);
                }
            };

            advertiser.startAdvertising(settings, data, advertiseCallback);

        } catch (SecurityException e) {
            call.reject("Missing permission while starting advertising: " + e.getMessage());
        } catch (Exception e) {
            call.reject("Error starting advertising: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stopAdvertising(PluginCall call) {
        // advertiseCallback is kept after a stop, so this guard only rejects when advertising was
        // never started.
        if (advertiser == null || advertiseCallback == null) {
            call.reject("Not advertising");
            return;
        }
        if (!ensureAdvertisePermission(call)) {
            return;
        }

        try {
            // stopAdvertising takes no completion callback, so the flag is cleared and the call
            // resolved straight away.
            advertiser.stopAdvertising(advertiseCallback);
            isAdvertising = false;
            call.resolve();
        } catch (SecurityException e) {
            call.reject("Missing permission while stopping advertising: " + e.getMessage());
        } catch (Exception e) {
            call.reject("Error stopping advertising: " + e.getMessage());
        }
    }

    @PluginMethod
    public void startScanning(PluginCall call) {
        if (scanner == null) {
            call.reject("BLE scanning not supported");
            return;
        }
        if (!ensureScanPermission(call)) {
            return;
        }

        try {
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            // Only advertisements carrying SERVICE_UUID pass this filter, so unrelated BLE devices
            // never reach discoveredDevices.
            List<ScanFilter> filters = new ArrayList<>();
            filters.add(new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(SERVICE_UUID))
                    .build());

            // A second start replaces the first, which is stopped so that it is not left running.
            if (scanCallback != null) {
                scanner.stopScan(scanCallback);
            }
            // Failures arrive later through onScanFailed, after the promise below has already been
            // resolved, so they are only logged and clear isScanning.
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    BluetoothDevice device = result.getDevice();
                    // Low-latency scanning reports the same advertiser many times; the contains
                    // check keeps one entry per device.
                    if (!discoveredDevices.contains(device)) {
                        discoveredDevices.add(device);
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    // Handled like single results, so each device is still added at most once.
                    for (ScanResult result : results) {
                        BluetoothDevice device = result.getDevice();
                        if (!discoveredDevices.contains(device)) {
                            discoveredDevices.add(device);
                        }
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    Log.e(TAG, "Scan failed: " + errorCode);
                    isScanning = false;
                }
            };

            // startScan gives no success callback, so the flag is set and the call resolved right
            // after it returns.
            scanner.startScan(filters, settings, scanCallback);
            isScanning = true;
            call.resolve();

        } catch (SecurityException e) {
            call.reject("Missing permission while starting scan: " + e.getMessage());
        } catch (Exception e) {
            call.reject("Error starting scan: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stopScanning(PluginCall call) {
        if (scanner == null || scanCallback == null) {
            call.reject("Not scanning");
            return;
        }
        if (!ensureScanPermission(call)) {
            return;
        }

        try {
            // Stops the scan started with this same callback object; discoveredDevices is left as
            // it is.
            scanner.stopScan(scanCallback);
            isScanning = false;
            call.resolve();
        } catch (SecurityException e) {
            call.reject("Missing permission while stopping scan: " + e.getMessage());
        } catch (Exception e) {
            call.reject("Error stopping scan: " + e.getMessage());
        }
    }

    @PluginMethod
    public void getDiscoveredDevices(PluginCall call) {
        // On S and above, getAddress and getName are guarded by BLUETOOTH_CONNECT, so that
        // permission is required before listing.
        if (!ensureConnectPermission(call)) {
            return;
        }

        JSObject result = new JSObject();
        JSONArray devices = new JSONArray();

        // Iterates a snapshot of the copy-on-write list, so devices that the scan callback adds
        // during this loop are not included.
        for (BluetoothDevice device : discoveredDevices) {
            try {
                JSONObject deviceJson = new JSONObject();
                String address = null;
                String name = null;
                // A SecurityException leaves address and name null. org.json's put with a null
                // value removes the key, so that entry is emitted without deviceId, deviceName and
                // resonanceHash rather than being dropped.
                try {
                    address = device.getAddress();
                    name = device.getName();
                } catch (SecurityException e) {
                    Log.w(TAG, "Missing BLUETOOTH_CONNECT while reading discovered device details", e);
                }
                deviceJson.put("deviceId", address);
                deviceJson.put("deviceName", name);
                deviceJson.put("resonanceHash", address);
                // signalStrength is a fixed 100 and resonanceHash repeats the address; no RSSI
                // from the scan is carried through.
                deviceJson.put("signalStrength", 100);
                deviceJson.put("transport", "bluetooth-le");
                devices.put(deviceJson);
            } catch (JSONException e) {
                Log.e(TAG, "Error creating device JSON", e);
            }
        }

        try {
            result.put("devices", devices);
            // count is the list size read after the loop, so it can exceed the array length. For
            // example, it is 3 when one of three entries failed to serialize and only 2 were
            // added.
            result.put("count", discoveredDevices.size());
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Error creating result: " + e.getMessage());
        }
    }

    @PluginMethod
    public void isAdvertising(PluginCall call) {
        JSObject result = new JSObject();
        result.put("isAdvertising", isAdvertising);
        call.resolve(result);
    }

    @PluginMethod
    public void isScanning(PluginCall call) {
        JSObject result = new JSObject();
        result.put("isScanning", isScanning);
        call.resolve(result);
    }

    @Override
    protected void handleOnDestroy() {
        // Only stops what the flags report as running. The permission is checked first so the stop
        // is skipped rather than thrown when the permission was revoked; the catch covers a check
        // that passed but still failed.
        if (advertiser != null && advertiseCallback != null && isAdvertising) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                    hasAndroidPermission(Manifest.permission.BLUETOOTH_ADVERTISE)) {
                try {
                    advertiser.stopAdvertising(advertiseCallback);
                } catch (SecurityException e) {
                    Log.w(TAG, "Missing permission while stopping BLE advertising", e);
                }
            }
        }
        if (scanner != null && scanCallback != null && isScanning) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                    hasAndroidPermission(Manifest.permission.BLUETOOTH_SCAN)) {
                try {
                    scanner.stopScan(scanCallback);
                } catch (SecurityException e) {
                    Log.w(TAG, "Missing permission while stopping BLE scan", e);
                }
            }
        }
    }
}
