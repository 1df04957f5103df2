/*
 * Holds the MIB SDK settings, the action names under which SDK events travel as app broadcasts,
 * and a check that the device has a secure lock screen. makeMIBCallbacksIntentFilter gathers the
 * action names into one filter, which MIBActivity registers for its callback receiver.
 */
package io.glide.fieldagent.module.ble.mib;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.IntentFilter;

import com.movinblue.sdk.MIBEnv;

public class MIBConfig {
    /**
     * These settings are package-private, so only classes in this package can read them.
     */
    static final boolean FORCE_INSTALL_TA = true;
    static final MIBEnv.MIBEnvironment ENV = MIBEnv.MIBEnvironment.prod;
    static final String TOKEN = "YOUR_MIB_TOKEN";

    static final String MIB_ACTION_LIB_INIT_SUCCESS = "io.glide.fieldagent.ACTION_MIB_LIB_INIT_SUCCESS";
    static final String MIB_ACTION_LIB_INIT_FAILURE = "io.glide.fieldagent.ACTION_MIB_LIB_INIT_FAILURE";
    static final String MIB_ACTION_LIB_INIT_PROGRESS = "io.glide.fieldagent.ACTION_MIB_LIB_INIT_PROGRESS";
    /**
     * This is an extra key, not an action, so it is not added to the filter.
     */
    static final String MIB_EXTRA_INIT_PERCENTAGE = "io.glide.fieldagent.EXTRA_MIB_INIT_PERCENTAGE";
    static final String MIB_ACTION_CONNECTING = "io.glide.fieldagent.ACTION_MIB_CONNECTING";
    static final String MIB_ACTION_MISSING_BLE_GPS = "io.glide.fieldagent.ACTION_MIB_MISSING_BLE_GPS";
    static final String MIB_ACTION_VEHICLE_READY = "io.glide.fieldagent.ACTION_MIB_VEHICLE_READY";
    static final String MIB_ACTION_COMMAND_SUCCESS = "io.glide.fieldagent.ACTION_MIB_COMMAND_SUCCESS";
    static final String MIB_ACTION_COMMAND_FAILURE = "io.glide.fieldagent.ACTION_MIB_COMMAND_FAILURE";
    static final String MIB_ACTION_COMMAND_FAILURE_CAUSED_BY_SYNC = "io.glide.fieldagent.ACTION_MIB_COMMAND_FAILURE_CAUSED_BY_SYNC";
    static final String MIB_ACTION_SYNC_SUCCESS = "io.glide.fieldagent.ACTION_MIB_SYNC_SUCCESS";
    static final String MIB_ACTION_SYNC_FAILURE = "io.glide.fieldagent.ACTION_MIB_SYNC_FAILURE";

    /**
     * Builds a new filter on each call that holds all eleven action names declared above,
     * including some that MIBActivity does not act on.
     */
    static IntentFilter makeMIBCallbacksIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(MIB_ACTION_LIB_INIT_SUCCESS);
        filter.addAction(MIB_ACTION_LIB_INIT_FAILURE);
        filter.addAction(MIB_ACTION_LIB_INIT_PROGRESS);

        filter.addAction(MIB_ACTION_CONNECTING);
        filter.addAction(MIB_ACTION_MISSING_BLE_GPS);
        filter.addAction(MIB_ACTION_VEHICLE_READY);

        filter.addAction(MIB_ACTION_COMMAND_SUCCESS);
        filter.addAction(MIB_ACTION_COMMAND_FAILURE);
        filter.addAction(MIB_ACTION_COMMAND_FAILURE_CAUSED_BY_SYNC);
        filter.addAction(MIB_ACTION_SYNC_SUCCESS);
        filter.addAction(MIB_ACTION_SYNC_FAILURE);
        return filter;
    }

    /**
     * True only when a secure lock screen, such as a PIN, pattern or password, is set; MIBActivity
     * will not start the SDK otherwise.
     */
    public static boolean isDeviceSecure(final Context context) {
        final KeyguardManager keyguardManager = (KeyguardManager) context
                .getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isDeviceSecure();
    }
}
