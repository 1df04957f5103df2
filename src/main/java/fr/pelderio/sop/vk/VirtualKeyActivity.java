package fr.pelderio.sop.vk;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import fr.pelderio.sop.vk.internal.VirtualKeyService;

import java.util.List;

/**
 * Base activity that opens a virtual keyfob and drives it through the activity lifecycle.
 * Subclasses override the empty callbacks and use the protected helpers, which assume onCreate has
 * opened the keyfob.
 */
public class VirtualKeyActivity extends Activity implements VirtualKeyfob.Callback {
    private static final String TAG = "VirtualKeyActivity";
    private BluetoothAdapter mBluetoothAdapter;
    private VirtualKeyfob mKeyfob;

    private static final int REQUEST_ENABLE_BT = 1;
    // Set once the enable request has been shown, so a declined request is not shown again on
    // every resume while Bluetooth stays off.
    private boolean mEnableBtRequested = false;


    protected final List<String> getCarInProximity() {
        return (mKeyfob.getCarInProximity());
    }

    protected final boolean isCarInProximity(String carId) {
        return (mKeyfob.isCarInProximity(carId));
    }

    protected final boolean isCarProvisioning() {
        return (mKeyfob.isCarProvisioning());
    }

    protected final boolean isCarProvisioning(String carId) {
        return (mKeyfob.isCarProvisioning(carId));
    }

    protected final boolean isInStartArea(String carId) {
        return (mKeyfob.isInStartArea(carId));
    }

    protected final void setCurrentCar(String carId) {
        mKeyfob.setCurrentCar(carId);
    }


    protected final String getCurrentCar() {
        return (mKeyfob.getCurrentCar());
    }

    protected final String getName() {
        return (mKeyfob.getName());
    }


    protected final String getName(String carId) {
        return (mKeyfob.getName(carId));
    }


    protected final void lock() {
        mKeyfob.lock();
    }

    protected final void unlock() {
        mKeyfob.unlock();
    }

    protected final void unlockNoStartEngine() {
        mKeyfob.unlockNoStartEngine();
    }

    protected final void authorizeStartEngine() {
        mKeyfob.authorizeStartEngine();
    }

    protected final void blinkLight() {
        mKeyfob.sendCommand(VirtualKey.Command.LIGHT);
    }

    protected final void openTrunk() {
        mKeyfob.sendCommand(VirtualKey.Command.TRUNK);
    }

    protected final void closeRental() {
        mKeyfob.sendCommand(VirtualKey.Command.CLOSE_RENTAL);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires VirtualKeyManager.createInstance to have run earlier; otherwise getInstance()
        // returns null here.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Fail to retreive the Ble Adapter", Toast.LENGTH_SHORT).show();
            // finish() during onCreate makes Android skip onResume and onPause and go straight to
            // onDestroy, so mKeyfob left null is only seen by the guarded onDestroy.
            finish();
            return;
        }
        mKeyfob = VirtualKeyManager.getInstance().openVirtualKeyfob(this);

    }

    @Override
    protected void onResume() {

        super.onResume();

        // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
        // fire an intent to display a dialog asking the user to grant permission to enable it,
        // once until Bluetooth is seen enabled.
        if (!mBluetoothAdapter.isEnabled()) {
            if (!mEnableBtRequested) {
                Log.i(TAG, "Bluetooth is disabled, request enabling");
                mEnableBtRequested = true;
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Asynchronous: the keyfob is still resumed below while Bluetooth may be off.
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        } else {
            Log.i(TAG, "Bluetooth is enabled");
            mEnableBtRequested = false;
        }

        //check if Location service is allowed
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission Coarse Location is NOT Granted");
            //todo implement a check result callback
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        } else {
            Log.i(TAG, "Permission Coarse Location is Granted");
            // Permission is already granted
        }

        //Check if GPS is allowed on system to run Ble app
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            Log.i(TAG, "The Android version is " + android.os.Build.VERSION.SDK_INT + ", check Location access for BLE usage");
            //check if Location service is allowed
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Permission Fine Location is NOT Granted");
                //todo implement a check result callback
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            } else {
                Log.i(TAG, "Permission Fine Location is Granted");
                // Permission is already granted
            }

            // A disabled location service is only logged; it does not stop the keyfob from
            // resuming.
            if (!VirtualKeyService.isGPSEnabled(this)) {
                Log.e(TAG, "Location access is disabled, need enabling");
            } else {
                Log.i(TAG, "Location access is enabled");
            }
        }

        // Scanning starts only after the permission and Bluetooth prompts have been issued,
        // whatever the user answers.
        mKeyfob.resume();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops scanning while the screen is not shown, as openVirtualKeyfob requires.
        mKeyfob.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // keyfob is not opened when no Bluetooth adapter is available
        if (mKeyfob != null) {
            mKeyfob.destroy();
        }
    }


    /**
     * Called with the provisioning status of a car.
     *
     * @param isProvisioning provisioning status of the car
     */
    @Override
    public void onCarIsProvisioning(String carId, boolean isProvisioning) {
    }

    /**
     * Called when the device enters the start area of a car.
     *
     * @param carId   ID of the car
     * @param carName Name of the car
     */

    @Override
    public void onEnterStartArea(String carId, String carName) {

    }

    /**
     * Called when the device leaves the start area of a car.
     *
     * @param carName name of the car
     */
    @Override
    public void onLeavingStartArea(String carId, String carName) {
    }


    /**
     * Called when a car is in proximity area.
     *
     * @param carId   Id of the car
     * @param carName Name of the car
     */
    @Override
    public void onCarInProximity(String carId, String carName) {

    }

    /**
     * Called when a car is no longer in range.
     *
     * @param carId ID of the car
     */
    @Override
    public void onCarNotInRange(String carId, String carName) {

    }


    @Override
    public void onChannelBuilt(String car) {

    }

    @Override
    public void onCommandRun(String car, VirtualKey.Command eCmd) {

    }

    /**
     * Notify the car command failure
     *
     * @param car the car concerned by the event
     */
    @Override
    public void onCommandFail(String car) {


    }
}
