package cloud.fenrevan.evds

import android.content.pm.PackageInfo
import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/** Starts MainActivity as the launcher does, naming the system web view that Capacitor checks for. */
fun startApp(): ActivityController<MainActivity> {
    ShadowWebView.setCurrentWebViewPackage(
        PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0.0.0" },
    )
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Waits for [check], running the main looper meanwhile, and fails after [timeoutMs]. */
fun until(what: String, timeoutMs: Long = 15_000, check: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!check()) {
        if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
