/*
 * Drives one panel through the steps of a Bluetooth lock or unlock: connecting, sending the
 * command, asking for Bluetooth or location, then success or failure. The caller sets the vehicle
 * name, the lock or unlock direction and the close and retry listeners, then calls setState. Each
 * setState call rewrites the title, ripple, result panels, details text and main button for that
 * state. The settings are read only inside setState, so changing them later shows nothing until
 * the next setState call.
 */
package io.glide.fieldagent.module.ble.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.glide.fieldagent.R;
import io.glide.fieldagent.module.ble.invers.BleTools;

/**
 * Layout that updates its views and prompts different actions according to the current {@link State}.
 */
public class BLEConnectionView extends LinearLayout {

    private TextView tvTitle;
    private TextView tvDetails;
    private TextView tvConnecting;
    private TextView tvSuccess;
    private ImageView ivConnecting;
    private ImageView ivSuccess;
    private RippleBackground viewProgress;
    private View viewSuccess;
    private View viewFailure;
    private Button btnLocationPermission;
    private Button button;
    private View buttonContainer;

    /**
     * Used as the title in the connecting, sending, success and failure states; the
     * missing-service states show their own prompt text instead.
     */
    private CharSequence vehicleName;
    /**
     * Selects unlock or lock wording and icons in the sending, missing-service and success states.
     */
    private boolean isUnlock;

    /**
     * Bound to the main button in every state except a failure that has a retry listener.
     */
    private OnClickListener onCloseClickListener;
    /**
     * When set, a failure offers Retry instead of OK.
     */
    private OnClickListener onRetryClickListener;

    /**
     * Last state passed to setState.
     */
    private State state;

    public BLEConnectionView(Context context) {
        super(context);
        inflate(context);
    }

    public BLEConnectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context);
    }

    public BLEConnectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context);
    }

    public BLEConnectionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflate(context);
    }

    private void inflate(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_ble_connection, this, true);

        // Views
        tvTitle = findViewById(R.id.ble_connection_tv_title);
        tvDetails = findViewById(R.id.ble_connection_tv_details);
        tvConnecting = findViewById(R.id.ble_connection_tv_progress);
        tvConnecting = findViewById(R.id.ble_connection_tv_progress);
        tvConnecting = findViewById(R.id.ble_connection_tv_progress);
        tvSuccess = findViewById(R.id.ble_connection_tv_success);
        ivConnecting = findViewById(R.id.ble_connection_iv_progress);
        ivSuccess = findViewById(R.id.ble_connection_iv_success);
        viewProgress = findViewById(R.id.ble_connection_ripple_progress);
        viewSuccess = findViewById(R.id.ble_connection_view_success);
        viewFailure = findViewById(R.id.ble_connection_view_failure);
        btnLocationPermission = findViewById(R.id.ble_connection_btn_location_permission);
        // Hands off to BleTools.openAppSettingsScreen; the button is shown only in the two
        // location-related missing states.
        btnLocationPermission.setOnClickListener(view -> BleTools.openAppSettingsScreen(getContext()));
        button = findViewById(R.id.ble_connection_btn);
        buttonContainer = findViewById(R.id.ble_connection_btn_container);
    }

    public void setVehicleName(CharSequence vehicleName) {
        this.vehicleName = vehicleName;
    }

    public void setUnlock(boolean unlock) {
        isUnlock = unlock;
    }

    public void setOnCloseClickListener(OnClickListener onCloseClickListener) {
        this.onCloseClickListener = onCloseClickListener;
    }

    public void setOnRetryClickListener(OnClickListener onRetryClickListener) {
        this.onRetryClickListener = onRetryClickListener;
    }


    /**
     * Same as passing a null message; only FAILURE uses the message.
     */
    public void setState(State state) {
        setState(state, null);
    }

    /**
     * state must not be null, because switching on a null enum throws NullPointerException.
     * message is read only in FAILURE and ignored by every other state.
     */
    public void setState(State state, String message) {
        this.state = state;
        switch (state) {
            // Plain connecting text with no lock or unlock direction yet; the button cancels
            // through the close listener.
            case CONNECTING:
                tvTitle.setText(vehicleName);
                viewProgress.setVisibility(View.VISIBLE);
                viewProgress.startRippleAnimation();
                tvConnecting.setText(R.string.ble_connecting);
                ivConnecting.setImageResource(R.drawable.ic_connecting);
                tvConnecting.setVisibility(View.VISIBLE);
                viewSuccess.setVisibility(View.GONE);
                viewFailure.setVisibility(View.GONE);
                tvDetails.setText(null);
                btnLocationPermission.setVisibility(View.GONE);
                button.setText(R.string.cancel);
                button.setOnClickListener(onCloseClickListener);
                break;
            // Differs from CONNECTING only in the progress text, which follows isUnlock.
            case SENDING_COMMAND:
                tvTitle.setText(vehicleName);
                viewProgress.setVisibility(View.VISIBLE);
                viewProgress.startRippleAnimation();
                tvConnecting.setText(isUnlock ? R.string.ble_unlocking : R.string.ble_locking);
                ivConnecting.setImageResource(R.drawable.ic_connecting);
                tvConnecting.setVisibility(View.VISIBLE);
                viewSuccess.setVisibility(View.GONE);
                viewFailure.setVisibility(View.GONE);
                tvDetails.setText(null);
                btnLocationPermission.setVisibility(View.GONE);
                button.setText(R.string.cancel);
                button.setOnClickListener(onCloseClickListener);
                break;
            // The ripple keeps running under a prompt icon while the text line is hidden. The
            // permission button appears only if location permission is not granted, checked at the
            // moment setState runs.
            case MISSING_BLE_GPS:
                tvTitle.setText(isUnlock ? R.string.ble_unlock_enable_ble_gps : R.string.ble_lock_enable_ble_gps);
                viewProgress.setVisibility(View.VISIBLE);
                viewProgress.startRippleAnimation();
                tvConnecting.setText(null);
                ivConnecting.setImageResource(R.drawable.ic_enable_ble_gps);
                tvConnecting.setVisibility(View.GONE);
                viewSuccess.setVisibility(View.GONE);
                viewFailure.setVisibility(View.GONE);
                tvDetails.setText(null);
                btnLocationPermission.setVisibility(BleTools.isLocationPermissionGranted(getContext()) ? GONE : VISIBLE);
                button.setText(R.string.cancel);
                button.setOnClickListener(onCloseClickListener);
                break;
            // Only Bluetooth is missing here, so the location permission button stays hidden.
            case MISSING_BLE:
                tvTitle.setText(isUnlock ? R.string.ble_unlock_enable_ble : R.string.ble_lock_enable_ble);
                viewProgress.setVisibility(View.VISIBLE);
                viewProgress.startRippleAnimation();
                tvConnecting.setText(null);
                ivConnecting.setImageResource(R.drawable.ic_enable_ble);
                tvConnecting.setVisibility(View.GONE);
                viewSuccess.setVisibility(View.GONE);
                viewFailure.setVisibility(View.GONE);
                tvDetails.setText(null);
                btnLocationPermission.setVisibility(View.GONE);
                button.setText(R.string.cancel);
                button.setOnClickListener(onCloseClickListener);
                break;
            // Same permission-button rule as MISSING_BLE_GPS, since location is involved.
            case MISSING_GPS:
                tvTitle.setText(isUnlock ? R.string.ble_unlock_enable_gps : R.string.ble_lock_enable_gps);
                viewProgress.setVisibility(View.VISIBLE);
                viewProgress.startRippleAnimation();
                tvConnecting.setText(null);
                ivConnecting.setImageResource(R.drawable.ic_enable_gps);
                tvConnecting.setVisibility(View.GONE);
                viewSuccess.setVisibility(View.GONE);
                viewFailure.setVisibility(View.GONE);
                tvDetails.setText(null);
                btnLocationPermission.setVisibility(BleTools.isLocationPermissionGranted(getContext()) ? GONE : VISIBLE);
                button.setText(R.string.cancel);
                button.setOnClickListener(onCloseClickListener);
                break;
            // The ripple is both hidden and stopped. Text and icon follow isUnlock, and OK closes.
            case SUCCESS:
                tvTitle.setText(vehicleName);
                viewProgress.setVisibility(View.GONE);
                viewProgress.stopRippleAnimation();
                viewSuccess.setVisibility(View.VISIBLE);
                tvSuccess.setText(isUnlock ? R.string.unlocked_success : R.string.locked_success);
                ivSuccess.setImageResource(isUnlock ? R.drawable.ic_unlock_success : R.drawable.ic_lock_success);
                viewFailure.setVisibility(View.GONE);
                tvDetails.setText(null);
                btnLocationPermission.setVisibility(View.GONE);
                button.setText(R.string.ok);
                button.setOnClickListener(onCloseClickListener);
                break;
            // The ripple is hidden and stopped as in SUCCESS, and the failure panel is shown
            // instead of the success panel.
            case FAILURE:
                tvTitle.setText(vehicleName);
                viewProgress.setVisibility(View.GONE);
                viewProgress.stopRippleAnimation();
                viewSuccess.setVisibility(View.GONE);
                viewFailure.setVisibility(View.VISIBLE);
                // Shows the given message, or the generic Bluetooth error text without one.
                if (message != null) {
                    tvDetails.setText(message);
                } else {
                    tvDetails.setText(R.string.unlock_alert_bluetooth_error_message);
                }
                btnLocationPermission.setVisibility(View.GONE);
                // A retry listener turns the button into Retry. Without one, for example when none
                // was ever set, it reads OK and closes.
                if (onRetryClickListener != null) {
                    button.setText(R.string.retry);
                    button.setOnClickListener(onRetryClickListener);
                } else {
                    button.setText(R.string.ok);
                    button.setOnClickListener(onCloseClickListener);
                }
                break;
        }
    }

    /**
     * The text stays only until the next setState call, since every state rewrites the details
     * text.
     */
    public void setDetailsText(CharSequence details) {
        tvDetails.setText(details);
    }

    public void hideButton(boolean hide) {
        // INVISIBLE keeps the container's space, so the layout does not shift when the button
        // comes back.
        buttonContainer.setVisibility(hide ? INVISIBLE : VISIBLE);
    }

    /**
     * Adding a constant needs a matching case in setState; without one, setState records the state
     * but leaves every view unchanged.
     */
    public enum State {
        CONNECTING,
        SENDING_COMMAND,
        MISSING_BLE_GPS,
        MISSING_BLE,
        MISSING_GPS,
        SUCCESS,
        FAILURE
    }
}
