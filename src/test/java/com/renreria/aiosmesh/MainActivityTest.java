package com.renreria.aiosmesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheBridgeWithTheFourPluginsAndOpensTheWebFolder() throws Exception {
        AppHost host = new AppHost();

        assertEquals("http://localhost", shadowOf(host.webView).getLastLoadedUrl());
        assertTrue(host.call("BluetoothLe", "isScanning", "{}").getBoolean("success"));
        assertTrue(host.call("WifiDirect", "isDiscovering", "{}").getBoolean("success"));
        assertTrue(host.call("AiosMeshPermissions", "checkPermissions", "{}").getBoolean("success"));
        // The update plugin is checked through its rejection of empty options, so no download is
        // attempted.
        assertEquals("Update url required", host.error("AiosMeshUpdate", "installUpdate", "{}"));
    }
}
