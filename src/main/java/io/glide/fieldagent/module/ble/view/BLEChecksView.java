/*
 * Shows a checklist of vehicle checks (engine, key, cards, doors or top case, helmet, handlebar,
 * charger) plus an optional cleanliness switch. updateVehicleInfo first chooses which rows appear
 * from the vehicle-type flags, then sets each row's icon from the matching VehicleInfo state. The
 * switch reports each change to an optional listener, and isCarClean reads it back for the caller.
 */
package io.glide.fieldagent.module.ble.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import io.glide.fieldagent.R;
import io.glide.fieldagent.module.ble.invers.VehicleInfo;

public class BLEChecksView extends RelativeLayout {

    /**
     * Optional; switch changes made while it is null are not reported anywhere.
     */
    private OnBLEChecksViewListener onBLEChecksViewListener;

    private TextView tvTitle;

    private ImageView ivEngine;
    private ImageView ivKey;
    private View layoutKey;
    private ImageView ivCards;
    private View layoutCards;
    private ImageView ivDoors;
    private TextView tvDoors;
    private FloatingActionButton ivDoorsIcon;
    private ImageView ivHelmet;
    private View layoutHelmet;
    private ImageView ivHandlebar;
    private View layoutHandlebar;
    private ImageView ivCharger;
    private View layoutCharger;
    private View layoutCarClean;
    private SwitchMaterial swCarClean;

    public BLEChecksView(Context context) {
        super(context);
        inflate(context);
    }

    public BLEChecksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context);
    }

    public BLEChecksView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context);
    }

    public BLEChecksView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflate(context);
    }

    private void inflate(Context context) {
        // Attaches the layout directly to this view, which is why the lookups below can use this
        // view's own findViewById.
        LayoutInflater.from(context).inflate(R.layout.layout_ble_checks, this, true);

        // Views
        tvTitle = findViewById(R.id.tv_ble_checks_title);
        ivEngine = findViewById(R.id.iv_engine);
        ivKey = findViewById(R.id.iv_key);
        layoutKey = findViewById(R.id.layout_key);
        ivCards = findViewById(R.id.iv_cards);
        layoutCards = findViewById(R.id.layout_cards);
        ivDoors = findViewById(R.id.iv_doors);
        ivDoorsIcon = findViewById(R.id.iv_doors_icon);
        tvDoors = findViewById(R.id.tv_doors);
        ivHelmet = findViewById(R.id.iv_helmet);
        layoutHelmet = findViewById(R.id.layout_helmet);
        ivHandlebar = findViewById(R.id.iv_handdlebar);
        layoutHandlebar = findViewById(R.id.layout_handdlebar);
        ivDoors = findViewById(R.id.iv_doors);
        ivCharger = findViewById(R.id.iv_charger);
        layoutCharger = findViewById(R.id.layout_charger);
        layoutCarClean = findViewById(R.id.layout_car_clean);
        swCarClean = findViewById(R.id.sw_car_clean);
        // Fires on every checked change, including changes made in code, not only on user taps.
        swCarClean.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (onBLEChecksViewListener != null) {
                onBLEChecksViewListener.onCarCleanlinessChanged(isChecked);
            }
        });
    }

    public void updateVehicleInfo(VehicleInfo vehicleInfo, boolean isElectric, boolean isScooter, boolean isVehicleVK,
                                  boolean hideHelmet, boolean showChargerRequired, boolean displayCarClean) {
        // The charger row needs all three conditions: electric, not a scooter, and charger
        // required. An electric scooter with showChargerRequired still hides it.
        layoutCharger.setVisibility((isElectric && !isScooter && showChargerRequired) ? View.VISIBLE : View.GONE);
        layoutCarClean.setVisibility(displayCarClean ? View.VISIBLE : View.GONE);

        // Scooter rows are set only in this branch. For other vehicles the helmet, handlebar, key
        // and cards rows keep the visibility they had from the layout or from an earlier call.
        if (isScooter) {
            layoutHelmet.setVisibility(hideHelmet ? View.GONE : View.VISIBLE);
            layoutHandlebar.setVisibility(View.VISIBLE);
            layoutKey.setVisibility(View.GONE);
            layoutCards.setVisibility(View.GONE);
            tvDoors.setText(R.string.ble_checks_top_case_closed);
            ivDoorsIcon.setImageResource(R.drawable.ic_top_case);
        }
        // Applied after the scooter branch, so the key and cards rows stay hidden for a VK vehicle
        // of any type.
        if (isVehicleVK) {
            layoutKey.setVisibility(View.GONE);
            layoutCards.setVisibility(View.GONE);
        }
        // Without vehicle info the row visibility is still applied, but the icons keep their
        // current images.
        if (vehicleInfo == null) {
            return;
        }

        // Values
        ivEngine.setImageResource(getBleCheckImageForState(vehicleInfo.getEngineState()));
        ivKey.setImageResource(getBleCheckImageForState(vehicleInfo.getKeyState()));
        ivCards.setImageResource(getBleCheckImageForState(vehicleInfo.getCardsState()));
        ivDoors.setImageResource(getBleCheckImageForState(vehicleInfo.getDoorsState()));
        ivHelmet.setImageResource(getBleCheckImageForState(vehicleInfo.getHelmetState()));
        ivHandlebar.setImageResource(getBleCheckImageForState(vehicleInfo.getHandlebarState()));
        ivCharger.setImageResource(getBleCheckImageForState(vehicleInfo.getChargerState()));
    }

    /**
     * Null and any state other than OK or NOT_OK show the inactive icon, so an unknown check looks
     * unchecked rather than failed.
     */
    int getBleCheckImageForState(VehicleInfo.VehicleStateCheckValue state) {
        if (state == null) return R.drawable.ic_inactive_check;

        switch (state) {
            case OK:
                return R.drawable.ic_success_outline;
            case NOT_OK:
                return R.drawable.ic_error_outline;
            default:
                return R.drawable.ic_inactive_check;
        }
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    /**
     * A hidden cleanliness row counts as clean: with displayCarClean false this returns true
     * whatever the switch says. When the row is shown, the switch must be on.
     */
    public boolean isCarClean() {
        return layoutCarClean.getVisibility() != View.VISIBLE || swCarClean.isChecked();
    }

    public void setOnBLEChecksViewListener(OnBLEChecksViewListener onBLEChecksViewListener) {
        this.onBLEChecksViewListener = onBLEChecksViewListener;
    }

    /**
     * Implemented by the host to follow the cleanliness switch as it changes.
     */
    public interface OnBLEChecksViewListener {
        void onCarCleanlinessChanged(boolean checked);
    }
}
