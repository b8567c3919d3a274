/*
 * Replaces ServiceWorkerController.getInstance under Robolectric. The controller it returns
 * ignores any client it is given and throws UnsupportedOperationException when asked for its
 * settings.
 */
package cloud.fenrevan.evds

import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Robolectric has no WebView provider, so Capacitor's bridge gets a do-nothing controller. */
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        /**
         * JvmStatic gives Robolectric a static method to match the real static getInstance.
         */
        @JvmStatic @Implementation
        fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }
    }
}
