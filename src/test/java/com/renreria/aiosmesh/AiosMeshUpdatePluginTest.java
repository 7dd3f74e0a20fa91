/*
 * Checks installUpdate against a local HTTP server that serves a fixed body at /update.apk.
 * serveApk binds to port 0, and each test reads the real port back to build the URL. The first
 * test lets the download finish. It then compares the cached file byte for byte and inspects the
 * installer intent's action, content URI, MIME type and read-grant flag. The second test stops the
 * server before the call, so the connection fails and the rejection carries the "Download failed:
 * " prefix.
 */
package com.renreria.aiosmesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AiosMeshUpdatePluginTest {
    private static final byte[] APK = "not really an APK".getBytes(StandardCharsets.UTF_8);

    private static HttpServer serveApk() throws Exception {
        // Port 0 makes the operating system pick a free port, which getAddress reports later.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update.apk", exchange -> {
            // The length sent is the body's exact size, 17 bytes for this text, so the client
            // reads exactly those bytes.
            exchange.sendResponseHeaders(200, APK.length);
            exchange.getResponseBody().write(APK);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void downloadsTheApkAndOpensTheInstaller() throws Exception {
        AppHost host = new AppHost();
        HttpServer server = serveApk();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/update.apk";
        // The finally block frees the port even when the assertion fails.
        try {
            assertTrue(host.call("AiosMeshUpdate", "installUpdate", "{\"url\":\"" + url + "\"}").getBoolean("success"));
        } finally {
            server.stop(0);
        }

        Application app = RuntimeEnvironment.getApplication();
        // The saved bytes must equal what was served, which proves the copy loop wrote every
        // chunk.
        assertArrayEquals(APK, Files.readAllBytes(new File(app.getCacheDir(), "update.apk").toPath()));
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The URI is the authority built from the package name, then the path name the provider
        // gives the cache folder, then the file name.
        assertEquals("content://com.renreria.aiosmesh.fileprovider/cache/update.apk", installer.getData().toString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The flag is tested with a bit mask because other flags, such as NEW_TASK, are set too.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aDownloadThatFailsIsRejected() throws Exception {
        AppHost host = new AppHost();
        HttpServer server = serveApk();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/update.apk";
        // Stopping the server before the call leaves nothing listening on that port, so opening
        // the stream throws an IOException.
        server.stop(0);

        String message = host.error("AiosMeshUpdate", "installUpdate", "{\"url\":\"" + url + "\"}");
        assertTrue(message, message.startsWith("Download failed: "));
    }
}
