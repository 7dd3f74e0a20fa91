package com.renreria.aiosmesh;

import android.Manifest;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/**
 * Lets the JavaScript side ask Android for what BluetoothLePlugin and WifiDirectPlugin check.
 * Capacitor's own checkPermissions and requestPermissions serve these aliases.
 */
@CapacitorPlugin(
        name = "AiosMeshPermissions",
        permissions = {
                @Permission(alias = "bluetooth", strings = {
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_ADVERTISE,
                        Manifest.permission.BLUETOOTH_CONNECT
                }),
                // BLE scanning needs fine location before Android 12.
                @Permission(alias = "location", strings = { Manifest.permission.ACCESS_FINE_LOCATION }),
                @Permission(alias = "nearbyWifiDevices", strings = { Manifest.permission.NEARBY_WIFI_DEVICES })
        }
)
public class AiosMeshPermissionsPlugin extends Plugin {
}
