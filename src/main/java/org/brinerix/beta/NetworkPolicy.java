/*
 * Defines the one HTTPS origin and entry page the app uses, and checks URLs against that origin.
 */
package org.brinerix.beta;

import java.net.URI;

public final class NetworkPolicy {
    public static final String HOST = "game-host.example";
    public static final String ORIGIN = "https://" + HOST;
    public static final String ENTRY = ORIGIN + "/app/entry_en_android.html";

    private NetworkPolicy() {}

    public static boolean allowed(String value) {
        try {
            URI uri = new URI(value);
            int port = uri.getPort();
            // Accepts only https, the exact host in any case, no user-info, and port 443 or none;
            // unparseable input yields false.
            return "https".equalsIgnoreCase(uri.getScheme())
                    && HOST.equalsIgnoreCase(uri.getHost())
                    && uri.getRawUserInfo() == null
                    && (port == -1 || port == 443);
        } catch (Exception ignored) { return false; }
    }
}
