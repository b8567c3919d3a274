/*
 * Hosts the Capacitor bridge web view and prepares it at startup. onCreate registers two custom
 * plugins, removes a stored serverBasePath preference and any "ota" folder under the app files
 * directory, and creates the notification channel on API 26 and later. All of that runs before
 * super.onCreate; once the bridge exists, back presses are routed into web history and the web
 * view goes to the shared KeepAlive singleton. onPause restarts JavaScript timers while KeepAlive
 * reports active, and onDestroy clears KeepAlive's reference to the web view.
 */
package cloud.fenrevan.evds;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import cloud.fenrevan.evds.obd.ObdLinkPlugin;

import com.getcapacitor.BridgeActivity;

import java.io.File;

public class MainActivity extends BridgeActivity {
    private static final String SERVER_BASE_PATH = "serverBasePath";
    private static final String WEBVIEW_PREFS = "CapWebViewSettings";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Custom plugins must be registered before super.onCreate()
        registerPlugin(LiveLinkPlugin.class);
        registerPlugin(ObdLinkPlugin.class);
        // Anything a previous build staged as a local bundle is dropped now.
        discardUnusableBundle();
        createNotificationChannel();
        super.onCreate(savedInstanceState);
        handBackPressesToTheWebView();
        // Hand the KeepAlive singleton the (now-created) bridge web view.
        KeepAlive.INSTANCE.attach(getBridge() != null ? getBridge().getWebView() : null);
    }

    @Override
    public void onPause() {
        // resumeTimers runs only after super.onPause has finished, so this pause path ends with
        // the timers running.
        super.onPause();
        // Keep the WebView's JS timers running in the background while KeepAlive is active.
        WebView webView = (getBridge() != null) ? getBridge().getWebView() : null;
        if (webView != null && KeepAlive.INSTANCE.getActive()) {
            webView.resumeTimers();
        }
    }

    @Override
    public void onDestroy() {
        // The web view is detached before the bridge is torn down, so KeepAlive is not left
        // holding a view from a destroyed activity.
        KeepAlive.INSTANCE.attach(null);
        super.onDestroy();
    }

    private void handBackPressesToTheWebView() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView webView = (getBridge() != null) ? getBridge().getWebView() : null;
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // Disabling this callback first makes the re-dispatch skip it and fall through
                    // to the default handling; left enabled, onBackPressed would call back into
                    // this method. It is enabled again so the next press reaches the web view.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });
    }

    private void createNotificationChannel() {
        // NotificationChannel only exists from API 26. Creating a channel whose id already exists
        // does not add a second one, so this can run on every onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                getString(R.string.default_notification_channel_id),
                getString(R.string.default_notification_channel_name),
                NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Replies to your topics, and mentions of you, in Rooms.");
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) { manager.createNotificationChannel(channel); }
        }
    }

    private void discardUnusableBundle() {
        // Any failure here is logged and swallowed, so startup goes on.
        try {
            SharedPreferences prefs = getSharedPreferences(WEBVIEW_PREFS, Context.MODE_PRIVATE);
            if (prefs.contains(SERVER_BASE_PATH)) {
                Log.i("FenrevanEVDS", "Purging legacy serverBasePath preference: " + prefs.getString(SERVER_BASE_PATH, ""));
                prefs.edit().remove(SERVER_BASE_PATH).apply();
            }
            File otaDir = new File(getFilesDir(), "ota");
            if (otaDir.exists()) {
                Log.i("FenrevanEVDS", "Purging legacy staged ota files");
                deleteRecursive(otaDir);
            }
        } catch (Exception e) {
            Log.e("FenrevanEVDS", "Could not purge legacy bundle path", e);
        }
    }

    /**
     * Children are deleted first, because File.delete fails on a non-empty directory. For example,
     * ota/a/b.js is removed as b.js, then a, then ota. Only the top-level delete result is
     * returned, and a null file gives false.
     */
    private static boolean deleteRecursive(File f) {
        if (f != null && f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File child : children) deleteRecursive(child);
            }
        }
        return f != null && f.delete();
    }
}
