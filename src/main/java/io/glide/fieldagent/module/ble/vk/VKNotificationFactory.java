/*
 * Supplies the virtual key library with notifications titled with the app name and carrying
 * vk_notif_text. The constructor creates a low-importance channel under a fixed id on Android O
 * and later, and keeps that id. Each call to getGenericNotification then builds a notification on
 * that channel and pairs it with a random id.
 */
package io.glide.fieldagent.module.ble.vk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Pair;

import androidx.core.app.NotificationCompat;

import fr.pelderio.sop.vk.VirtualKeyNotificationFactory;

import io.glide.fieldagent.R;

import java.util.Random;

public class VKNotificationFactory extends VirtualKeyNotificationFactory
{
	public static final String DEFAULT_CHANNEL_ID = "io.glide.fieldagent.VK_NOTIF_CHANNEL";

	private final Context mContext;

	private final String mChannelId;

	private static String getNotificationChannel( Context context )
	{
		// Notification channels exist only from API 26. Below that, null is returned and the
		// builder receives a null channel id, which older systems ignore.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			CharSequence       channelName = context.getString( R.string.app_name );
			NotificationChannel channel     = new NotificationChannel( DEFAULT_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW );
			channel.setDescription( "" );

			// Register the channel with the system
			NotificationManager notificationManager = context.getSystemService( NotificationManager.class );
			if ( notificationManager != null )
				notificationManager.createNotificationChannel( channel );

			return DEFAULT_CHANNEL_ID;
		}

		return null;
	}

	public VKNotificationFactory( Context context )
	{
		super( context );
		mContext = context;
		mChannelId = getNotificationChannel( mContext );
	}

	@Override
	public Pair<Notification, Integer> getGenericNotification()
	{
		String contentTitle = mContext.getString( R.string.app_name );
		String contentText  = mContext.getString( R.string.vk_notif_text );

		NotificationCompat.Builder builder = new NotificationCompat.Builder( mContext, mChannelId )
				.setContentTitle( contentTitle )
				.setContentText( contentText )
				.setSmallIcon( R.mipmap.ic_launcher );

		// The id is drawn from 0 to 9999 on each call, so two notifications can receive the same
		// id.
		return new Pair<>( builder.build(), new Random().nextInt( 10000 ) );
	}
}
