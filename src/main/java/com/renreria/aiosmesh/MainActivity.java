/*
 * Registers the app's four native plugins with the Capacitor bridge before super.onCreate, which
 * builds the bridge and needs them already registered.
 */
package com.renreria.aiosmesh;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(WifiDirectPlugin.class);
        registerPlugin(BluetoothLePlugin.class);
        registerPlugin(AiosMeshPermissionsPlugin.class);
        registerPlugin(AiosMeshUpdatePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
