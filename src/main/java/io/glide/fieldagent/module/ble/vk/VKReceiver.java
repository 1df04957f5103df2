/*
 * Handles the virtual key library's car-in-proximity and car-not-in-range broadcasts by starting
 * the library's VirtualKeyService as a foreground service. startService builds the service intent
 * from the context alone, so both actions start the service in the same way.
 */
package io.glide.fieldagent.module.ble.vk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import fr.pelderio.sop.vk.internal.VirtualKeyService;

public class VKReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive( Context context, Intent intent )
	{
		String carName   = intent.getStringExtra( "fr.pelderio.sop.vk.EXTRA_CAR_NAME" );
		String carId     = intent.getStringExtra( "fr.pelderio.sop.vk.EXTRA_CAR_ID" );
		// A missing key id is read as -1.
		long   keyId     = intent.getLongExtra( "fr.pelderio.sop.vk.EXTRA_VIRTUAL_KEY_ID", -1 );
		if ( "fr.pelderio.sop.vk.ACTION_CAR_IN_PROXIMITY".equals( intent.getAction() ) )
			startService( context, true, carName, keyId, carId );
		else if ( "fr.pelderio.sop.vk.ACTION_CAR_NOT_IN_RANGE".equals( intent.getAction() ) )
			startService( context, false, carName, keyId, carId );
	}

	private void startService( Context context, boolean displayVk, String carName, long keyId, String carId )
	{
		// From API 26, a service started this way must call startForeground shortly after it
		// starts.
		ContextCompat.startForegroundService( context, VirtualKeyService.getIntent( context ) );
	}

}
