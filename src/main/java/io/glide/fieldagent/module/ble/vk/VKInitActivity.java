/*
 * Downloads the virtual key right for a task's bluetooth token, overriding downloadKey from
 * MIBInitActivity and reporting each outcome through its onKeyDownloadFinished with a message
 * resource. Tokens that are not VK tokens, and devices without a network connection, fail at once.
 * Otherwise VirtualKeyManager.addNewRight fetches the right asynchronously, and on success the
 * token is marked downloaded and stored again in LocalDatabase.
 */
package io.glide.fieldagent.module.ble.vk;

import fr.pelderio.sop.vk.VirtualKeyManager;

import io.glide.fieldagent.R;
import io.glide.fieldagent.models.LocalDatabase;
import io.glide.fieldagent.module.ble.invers.BleTools;
import io.glide.fieldagent.module.ble.mib.MIBInitActivity;
import io.glide.fieldagent.util.Log;

public class VKInitActivity extends MIBInitActivity
{
	@Override
	protected void downloadKey()
	{
		if ( !bluetoothToken.isVK() )
			onKeyDownloadFinished( R.string.download_key_failed );
		else
			{
			if ( BleTools.verifyConnection( this ) )
				downloadVirtualKey();
			else
				onKeyDownloadFinished( R.string.error_network_required );
			}
	}

	private void downloadVirtualKey()
	{
		// The right is requested with the token's spInfoToken, driveKey, deviceId and taskId. The
		// result arrives later through the callback, not as a return value.
		VirtualKeyManager
				.getInstance()
				.addNewRight(
				bluetoothToken.getSpInfoToken(),
				bluetoothToken.getDriveKey(),
				bluetoothToken.getDeviceId(),
				bluetoothToken.getTaskId(),
				new VirtualKeyManager.AddNewRightCallback()
				{
					@Override
					public void onSuccess( String taskId, String resourceValue )
					{
						Log.d( "Virtual Key", "Virtual key download success!" );
						onKeyDownloadFinished( R.string.download_key_success );
						bluetoothToken.setDownloaded( true );
						LocalDatabase.Companion.updateBluetoothToken( VKInitActivity.this, bluetoothToken );
					}

					@Override
					public void onFailure( String taskId, String code, String message )
					{
						Log.d( "Virtual Key", "Failed to download virtual key!" );
						onKeyDownloadFinished( R.string.download_key_failed );
					}
				}
		                            );
	}
}
