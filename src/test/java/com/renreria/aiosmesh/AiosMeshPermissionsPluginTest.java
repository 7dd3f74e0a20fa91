/*
 * Checks through AppHost that the AiosMeshPermissions plugin exposes its three aliases and routes
 * a request through the activity's permission flow. The first test reads the state of every alias
 * on a fresh app with nothing granted. The second sends a bluetooth request and waits until the
 * activity records it. It then grants the permissions and feeds the result back by hand, as the
 * system dialog would. Finally it expects the pending call to resolve as granted and a BluetoothLe
 * scan to succeed.
 */
package com.renreria.aiosmesh;

import static android.Manifest.permission.BLUETOOTH_ADVERTISE;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AiosMeshPermissionsPluginTest {
    @Test
    public void everyAliasIsToBeAskedBeforeAnyGrant() throws Exception {
        AppHost host = new AppHost();

        JSONObject states = host.call("AiosMeshPermissions", "checkPermissions", "{}").getJSONObject("data");
        // Requiring exactly 3 keys makes an added or dropped alias fail the test.
        assertEquals(3, states.length());
        for (String alias : new String[] { "bluetooth", "location", "nearbyWifiDevices" }) {
            assertEquals("prompt", states.getString(alias));
        }
    }

    @Test
    public void grantedBluetoothLetsTheScanRun() throws Exception {
        // The adapter is switched on before AppHost is built, because the BluetoothLe plugin takes
        // its scanner when it loads.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AppHost host = new AppHost();
        MainActivity activity = host.controller.get();

        // This uses send rather than call, since the reply comes only after the permission result
        // is delivered below.
        String request = host.send("AiosMeshPermissions", "requestPermissions", "{\"permissions\":[\"bluetooth\"]}");
        // The request reaches the activity from the plugin's thread, so the test polls until a
        // request is recorded.
        AppHost.await(() -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        String[] bluetooth = asked.requestedPermissions;
        // The check compares sets, so only membership counts, not the order in which the three
        // permissions were asked.
        assertEquals(new HashSet<>(Arrays.asList(BLUETOOTH_SCAN, BLUETOOTH_ADVERTISE, BLUETOOTH_CONNECT)),
                new HashSet<>(Arrays.asList(bluetooth)));

        // As the system's dialog does when the user allows them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(bluetooth);
        int granted = PackageManager.PERMISSION_GRANTED;
        // Passing back the recorded requestCode lets the result be matched to the pending request.
        activity.onRequestPermissionsResult(asked.requestCode, bluetooth, new int[] { granted, granted, granted });

        assertEquals("granted", host.reply(request).getJSONObject("data").getString("bluetooth"));
        assertTrue(host.call("BluetoothLe", "startScanning", "{}").getBoolean("success"));
    }
}
