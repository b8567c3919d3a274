package cloud.fenrevan.evds

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.car.app.HandshakeInfo
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestCarContext
import androidx.lifecycle.Lifecycle
import cloud.fenrevan.evds.car.LiveCarAppService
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

/** The car host connecting at car API [level]: the car app service's session started on it. */
fun connectCar(app: Context, level: Int): TestCarContext {
    val car = TestCarContext.createCarContext(app)
    car.updateHandshakeInfo(HandshakeInfo("androidx.car.app.testing", level))
    val session = Robolectric.buildService(LiveCarAppService::class.java).create().get().onCreateSession()
    SessionController(session, car, Intent()).moveToState(Lifecycle.State.STARTED)
    return car
}
