/*
 * Stand-in for the WebView provider's service worker controller, which Robolectric has no provider
 * for: getInstance returns one controller that keeps the client the app sets on it, so a run can
 * send service-worker requests through that client. Registered in robolectric.properties.
 */
package org.brinerix.beta.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final Controller CONTROLLER = new Controller();

    @Implementation
    protected static ServiceWorkerController getInstance() { return CONTROLLER; }

    /** The client the app set last, or null before the first launch. */
    public static ServiceWorkerClient client() { return CONTROLLER.client; }

    private static final class Controller extends ServiceWorkerController {
        private volatile ServiceWorkerClient client;
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { throw new UnsupportedOperationException(); }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) { this.client = client; }
    }
}
