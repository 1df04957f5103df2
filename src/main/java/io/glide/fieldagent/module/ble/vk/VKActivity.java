/*
 * Runs one pending virtual key command (unlock, lock or finish) for the vehicle tied to a task's
 * bluetooth token. onCreate reads the intent extras, loads the token and closes when the taskId is
 * empty or the token is not a VK token. The library callbacks then adopt the car whose VIN matches
 * the token's device id, send the pending command once, and switch the screen between the
 * connection view and the checks layout. Unlock takes two steps: UNLOCK_NO_START_ENGINE, then
 * AUTHORIZE_START_ENGINE, which counts as a success once the phone is in the start area.
 * commandSuccess and commandFailure latch the outcome, so later bluetooth or location changes
 * cannot replace it.
 */
package io.glide.fieldagent.module.ble.vk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toolbar;

import fr.pelderio.sop.vk.VirtualKey;

import io.glide.fieldagent.R;
import io.glide.fieldagent.models.LocalBluetoothToken;
import io.glide.fieldagent.models.LocalDatabase;
import io.glide.fieldagent.module.ble.invers.BleTools;
import io.glide.fieldagent.module.ble.invers.VehicleInfo;
import io.glide.fieldagent.module.ble.view.BLEChecksView;
import io.glide.fieldagent.module.ble.view.BLEConnectionView;

import java.util.Objects;

public class VKActivity extends BaseVKActivity
{
	private static final String TAG = "VK";

	/**
	 * The NEW_TASK flag allows starting from a non-Activity context. Callers still have to add the
	 * taskId, vehicleName, isElectric, isScooter and pendingTaskAction extras that onCreate reads.
	 */
	public static Intent getIntent( Context packageContext )
	{
		Intent returnIntent = new Intent( packageContext, VKActivity.class );
		returnIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		return returnIntent;
	}

	protected LocalBluetoothToken     bluetoothToken;
	protected String                  vehicleName;
	protected Boolean                 isElectric;
	protected Boolean                 isScooter;
	private   BLEConnectionView       viewBLEConnection;
	private   View                    layoutCheckAndLock;
	private   BLEChecksView           viewBLEChecks;
	private Button       btnLockAndFinish;

	/**
	 * Holds "unlock", "lock" or "finish". Any other value, or null, means no command is sent when
	 * the car is found.
	 */
	private String pendingAction;

	/**
	 * Keeps the pending command to at most one send per activity instance, even if the car leaves
	 * range and is found again.
	 */
	private boolean         didSendPendingCommand = false;
	/**
	 * Once set, the result latches: onStatePermissions returns early, and onStateConnecting keeps
	 * showing SUCCESS or FAILURE.
	 */
	private boolean         commandSuccess        = false;
	private boolean         commandFailure        = false;
	/**
	 * Stores the command the library last reported as run. onEnterStartArea reads it to complete
	 * an unlock whose AUTHORIZE_START_ENGINE ran before the phone was in the start area.
	 */
	private VirtualKey.Command lastSuccessfulCommand;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_virtual_key );

		// extract token data from intent
		String taskId = getIntent().getStringExtra( "taskId" );
		vehicleName = getIntent().getStringExtra( "vehicleName" );
		isElectric = getIntent().getBooleanExtra( "isElectric", false );
		isScooter = getIntent().getBooleanExtra( "isScooter", false );
		// finish() only marks the activity to close, so the rest of onCreate still runs.
		if ( TextUtils.isEmpty( taskId ) )
		{
			finish();
		}

		// check task for bluetooth token
		bluetoothToken = LocalDatabase.Companion.getBluetoothTokenForTask( this, taskId );
		if ( bluetoothToken == null || !bluetoothToken.isVK() )
		{
			finish();
		}
		pendingAction = getIntent().getStringExtra( "pendingTaskAction" );

		// Set up action bar
		Toolbar toolbar = findViewById( R.id.toolbar );
		setActionBar( toolbar );
		// Called a second time now that the layout's toolbar is the action bar, so the Toolbar
		// cast in setUpActionBar finds it as the parent.
		setUpActionBar();

		// Back
		View backView = findViewById( R.id.btn_back );
		backView.setVisibility( View.VISIBLE );
		backView.setOnClickListener( view -> onBackPressed() );

		// Set BLE connection displays
		viewBLEConnection = findViewById( R.id.view_vehicle_connection );
		viewBLEConnection.setUnlock( isPendingActionUnlock() );
		viewBLEConnection.setVehicleName( vehicleName );
		viewBLEConnection.setOnCloseClickListener( view -> finish() );
		// Set BLE Checks
		viewBLEChecks = findViewById( R.id.view_ble_checks );
		layoutCheckAndLock = findViewById( R.id.layout_ble_check_and_lock );
		btnLockAndFinish = findViewById( R.id.btn_lock_and_finish );
		// For "lock", the button and the checks title say lock. "finish" keeps the layout's
		// default texts.
		if ( isPendingActionLock() )
		{
			btnLockAndFinish.setText( R.string.lock );
			viewBLEChecks.setTitle( getString( R.string.finish_ble_checks_title_lock ) );
		}
		// Each change in the checks re-evaluates whether the lock button may be enabled.
		viewBLEChecks.setOnBLEChecksViewListener( checked -> updateBleChecksView() );

		// The screen starts on the connection view, showing CONNECTING or a missing
		// bluetooth/location state.
		onStateConnecting();
	}

	 @Override
	 protected void onStart()
	 {
		 super.onStart();

		 // Check location and bluetooth permission
		 if ( !BleTools.isBluetoothEnabled() || !BleTools.isLocationAuthorizedAndEnabled( this ) )
		 {
			 onStatePermissions();
		 }

		 // Register bluetooth state change receiver
		 IntentFilter filter = new IntentFilter();
		 filter.addAction( BluetoothAdapter.ACTION_STATE_CHANGED );
		 filter.addAction( LocationManager.PROVIDERS_CHANGED_ACTION );
		 // Registered here and unregistered in onStop, so the two calls must stay paired.
		 registerReceiver( bluetoothAndLocationStateChangedReceiver, filter );
	 }

	 @Override
	 protected void onStop()
	 {
		 // Unregister bluetooth state change receiver
		 unregisterReceiver( bluetoothAndLocationStateChangedReceiver );
		 super.onStop();
	 }

	 @Override
	protected void onResume()
	{
		super.onResume();
		// Re-evaluates the state on every resume, for example after returning from the system
		// bluetooth or location settings. Checks still on screen stay: onStart has already put
		// the connection view back if bluetooth or location went off.
		if ( layoutCheckAndLock.getVisibility() != View.VISIBLE )
			onStateConnecting();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}



	private boolean isPendingActionUnlock()
	{
		return "unlock".equals( pendingAction );
	}

	private boolean isPendingActionLock()
	{
		return "lock".equals( pendingAction );
	}

	private boolean isPendingActionFinish()
	{
		return "finish".equals( pendingAction );
	}

	private void showBLEConnectionView()
	{
		layoutCheckAndLock.setVisibility( View.GONE );
		viewBLEConnection.setVisibility( View.VISIBLE );
	}

	private void showBLEChecksView()
	{
		layoutCheckAndLock.setVisibility( View.VISIBLE );
		viewBLEConnection.setVisibility( View.GONE );
	}

	/**
	 * Rebuilds the checks view with all seven vehicle states UNKNOWN. The lock button is then
	 * enabled only while isCarClean reports true.
	 */
	private void updateBleChecksView()
	{
		viewBLEChecks.updateVehicleInfo(
				new VehicleInfo( VehicleInfo.VehicleStateCheckValue.UNKNOWN,
								 VehicleInfo.VehicleStateCheckValue.UNKNOWN,
								 VehicleInfo.VehicleStateCheckValue.UNKNOWN,
								 VehicleInfo.VehicleStateCheckValue.UNKNOWN,
								 VehicleInfo.VehicleStateCheckValue.UNKNOWN,
								 VehicleInfo.VehicleStateCheckValue.UNKNOWN,
								 VehicleInfo.VehicleStateCheckValue.UNKNOWN ),
				isElectric,
				isScooter,
				true,
				false,
				false,
				false
		)
		;

		// Check if car is clean
		boolean isCarClean = viewBLEChecks.isCarClean();

		// Enable / disable the lock and finish button
		btnLockAndFinish.setEnabled( isCarClean );
	}

	public void onStatePermissions()
	{
		// A latched command result takes priority over bluetooth or location problems.
		if ( commandSuccess || commandFailure )
			return;
		boolean bt = BleTools.isBluetoothEnabled();
		boolean gps = BleTools.isLocationAuthorizedAndEnabled( this );
		// When both bluetooth and location are on, no state is set and the view keeps its current
		// one.
		if ( !bt && !gps )
			viewBLEConnection.setState( BLEConnectionView.State.MISSING_BLE_GPS );
		else if ( bt && !gps )
			viewBLEConnection.setState( BLEConnectionView.State.MISSING_GPS );
		else if ( !bt )
			viewBLEConnection.setState( BLEConnectionView.State.MISSING_BLE );
		showBLEConnectionView();
	}

	public void onStateConnecting()
	{
		// Example: with bluetooth off and location on, the view shows MISSING_BLE; with both off,
		// it shows MISSING_BLE_GPS.
		if ( commandSuccess )
			viewBLEConnection.setState( BLEConnectionView.State.SUCCESS );
		else if ( commandFailure )
			viewBLEConnection.setState( BLEConnectionView.State.FAILURE );
		else
		{
			boolean bt = BleTools.isBluetoothEnabled();
			boolean gps = BleTools.isLocationAuthorizedAndEnabled( this );
			if ( bt && gps )
				viewBLEConnection.setState( BLEConnectionView.State.CONNECTING );
			else if ( bt )
				viewBLEConnection.setState( BLEConnectionView.State.MISSING_GPS );
			else if ( gps )
				viewBLEConnection.setState( BLEConnectionView.State.MISSING_BLE );
			else
				viewBLEConnection.setState( BLEConnectionView.State.MISSING_BLE_GPS );
		}
		showBLEConnectionView();
	}

	public void onStateSuccess()
	{
		commandSuccess = true;
		viewBLEConnection.setState( BLEConnectionView.State.SUCCESS );
		showBLEConnectionView();
	}

	public void onStateFailure()
	{
		commandFailure = true;
		viewBLEConnection.setState( BLEConnectionView.State.FAILURE );
		showBLEConnectionView();
	}

	private final BroadcastReceiver bluetoothAndLocationStateChangedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			// Location broadcasts carry no EXTRA_STATE, read as -1 here, and reach the last
			// branch. Intermediate bluetooth states such as turning on fall through all branches.
			if ( intent.getIntExtra( BluetoothAdapter.EXTRA_STATE, -1 ) == BluetoothAdapter.STATE_OFF )
				onStatePermissions();
			else if ( intent.getIntExtra( BluetoothAdapter.EXTRA_STATE, -1 ) == BluetoothAdapter.STATE_ON )
				onStateConnecting();
			else if ( intent.getAction() != null && intent.getAction().matches( LocationManager.PROVIDERS_CHANGED_ACTION ) )
			{
				if ( !BleTools.isLocationAuthorizedAndEnabled( VKActivity.this ) )
					onStatePermissions();
				else
					onStateConnecting();
			}
		}
	};

	@Override
	public void onCarIsProvisioning( String carId, boolean isOngoing )
	{
		super.onCarIsProvisioning( carId, isOngoing );

		Log.d( TAG, "onCarIsProvisioning *** carId: " + carId + " *** ongoing: " + ( isOngoing ? "ON" : "OFF" ) );
	}

	@Override
	public void onCarInProximity( String carId, String vin )
	{
		// A car is adopted only when none is current and its VIN equals the token's device id.
		// Other cars are only logged.
		if ( getCurrentCar() == null && Objects.equals( vin, bluetoothToken.getDeviceId() ) )
		{
			setCurrentCar( carId );
			if ( !didSendPendingCommand )
			{
				// Set before dispatching, so a later proximity event cannot send the command
				// again.
				didSendPendingCommand = true;
				if ( isPendingActionUnlock() )
					unlockCarAction( null );
				else if ( isPendingActionLock() || isPendingActionFinish() )
				{
					// Lock and finish are not sent here. The checks layout is shown first, and the
					// command waits for the user.
					showBLEChecksView();
					updateBleChecksView();
				}
			}
		}

		Log.d( TAG, "onCarInProximity *** carId: " + carId + " *** name: " + vin );
	}

	@Override
	public void onEnterStartArea( String carId, String vin )
	{
		super.onEnterStartArea( carId, vin );

		// Completes the unlock when AUTHORIZE_START_ENGINE ran while the phone was outside the
		// start area. Clearing the field stops a later entry from repeating the success.
		if ( lastSuccessfulCommand == VirtualKey.Command.AUTHORIZE_START_ENGINE )
		{
			onStateSuccess();
			lastSuccessfulCommand = null;
		}

		Log.d( TAG, "onEnterStartArea *** carId: " + carId + " *** name: " + vin );
	}

	@Override
	public void onLeavingStartArea( String carId, String vin )
	{
		super.onLeavingStartArea( carId, vin );

		Log.d( TAG, "onLeavingStartArea *** carId: " + carId + " *** name: " + vin );
	}

	@Override
	public void onCarNotInRange( String carId, String vin )
	{
		// carId is dereferenced, so it must not be null. After clearing, onCarInProximity can
		// adopt the car again, but didSendPendingCommand keeps the command from being resent.
		if ( carId.equals( getCurrentCar() ) )
			setCurrentCar( null );

		Log.d( TAG, "onCarNotInRange *** carId: " + carId + " *** name: " + vin );
	}

	public void unlockCarAction( View v )
	{
		// Without a current car, the action does nothing.
		if ( getCurrentCar() != null )
		{
			viewBLEConnection.setState( BLEConnectionView.State.SENDING_COMMAND );
			unlockNoStartEngine();
			showBLEConnectionView();
		}
	}

	/**
	 * Second unlock step, reached from onCommandRun after UNLOCK_NO_START_ENGINE. It requests
	 * engine-start authorization and shows the drop-zone instruction text.
	 */
	private void unlockEngineIfNeeded()
	{
		authorizeStartEngine();
		viewBLEConnection.setState( BLEConnectionView.State.SENDING_COMMAND );
		viewBLEConnection.setDetailsText( getText( R.string.ble_put_smatphone_on_drop_zone ) );
	}

	public void lockCarAction( View v )
	{
		if ( getCurrentCar() != null )
		{
			viewBLEConnection.setState( BLEConnectionView.State.SENDING_COMMAND );
			lock();
			showBLEConnectionView();
		}
	}

	@Override
	public void onCommandFail( String carId )
	{
		// Any failed command latches failure, whichever step it was.
		onStateFailure();

		Log.e( TAG, "onCommandFail *** carId: " + carId );
	}

	@Override
	public void onCommandRun( String carId, VirtualKey.Command command )
	{
		// Recorded for every command, so onEnterStartArea can still react to
		// AUTHORIZE_START_ENGINE later.
		lastSuccessfulCommand = command;
		if ( command == VirtualKey.Command.UNLOCK_NO_START_ENGINE )
			unlockEngineIfNeeded();
		else if ( command == VirtualKey.Command.AUTHORIZE_START_ENGINE )
		{
			// If the phone is already in the start area, success is shown now; otherwise
			// onEnterStartArea shows it later.
			if ( isInStartArea( getCurrentCar() ) )
			{
				onStateSuccess();
				lastSuccessfulCommand = null;
			}
		}
		else if ( command == VirtualKey.Command.LOCK )
		{
			// For "finish", the activity closes with RESULT_OK instead of showing the success
			// state.
			if ( isPendingActionFinish() )
			{
				setResult( Activity.RESULT_OK );
				finish();
			}
			else
				onStateSuccess();
		}

		Log.d( TAG, "onCommandRun *** carId: " + carId + " *** command: " + command.name() );
	}

}
