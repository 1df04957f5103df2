/*
 * Stand-in for FancyShowCaseView (not served): the showcase overlay that BaseAppCompatActivity
 * closes on Back. An overlay is a view tagged with this class's name in the activity's window.
 */
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class FancyShowCaseView {
    private static final String TAG = FancyShowCaseView.class.getName();

    private FancyShowCaseView() {
    }

    public static boolean isVisible(Activity activity) {
        return activity.getWindow().getDecorView().findViewWithTag(TAG) != null;
    }

    public static void hideCurrent(Activity activity) {
        View overlay = activity.getWindow().getDecorView().findViewWithTag(TAG);
        if (overlay != null && overlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
    }
}
