package cloud.fenrevan.evds

import android.content.pm.PackageInfo
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/** Starts MainActivity as the launcher does, naming the system web view that Capacitor checks for. */
fun startApp(): ActivityController<MainActivity> {
    ShadowWebView.setCurrentWebViewPackage(
        PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0.0.0" },
    )
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}
