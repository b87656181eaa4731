/*
 * Keeps the game full screen: hides the status and navigation bars in sticky immersive mode, so a
 * swipe brings them back for a moment and they hide again on their own.
 */
package org.brinerix.beta;

import android.app.Activity;
import android.view.View;

public final class ImmersiveMode {
    private ImmersiveMode() {}

    public static void restore(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }
}
