/*
 * Downloads an APK from the URL the JavaScript caller passes and opens Android's package installer
 * on it. installUpdate rejects a call that has no url, then streams the response body into
 * update.apk in the app's cache folder. It then wraps that file in a content URI through the
 * FileProvider and starts an ACTION_VIEW activity on it. Each failure path rejects the call and
 * returns at once, so resolve runs only after the installer activity has been started.
 */
package com.renreria.aiosmesh;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

@CapacitorPlugin(name = "AiosMeshUpdate")
public class AiosMeshUpdatePlugin extends Plugin {
    /**
     * The installer matches on this type, set together with the content URI in setDataAndType.
     */
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /**
     * Downloads the APK into the cache folder, which res/xml/file_paths shares through the
     * FileProvider, and hands it to Android's package installer.
     */
    @PluginMethod
    public void installUpdate(PluginCall call) {
        String url = call.getString("url");
        // An options object without "url" is rejected here, before any network or file work;
        // MainActivityTest relies on this message.
        if (url == null) {
            call.reject("Update url required");
            return;
        }

        // The name is fixed, so each download overwrites the file left by the one before.
        File apk = new File(getContext().getCacheDir(), "update.apk");
        // Try-with-resources closes both streams whether the copy finishes or throws.
        try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(apk)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, and only the count it returned is written, so a
            // 17-byte body is copied as one 17-byte write rather than the whole 8192-byte buffer.
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // Returning here means the installer is never opened on a partly written file.
            call.reject("Download failed: " + e.getMessage());
            return;
        }

        try {
            // The authority is the package name plus ".fileprovider", for example
            // com.renreria.aiosmesh.fileprovider.
            Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", apk);
            // The read-grant flag lets the installer open the content URI, and NEW_TASK lets
            // startActivity run from a context that may not be an Activity.
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, APK_MIME_TYPE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("Error installing update: " + e.getMessage());
        }
    }
}
