/*
 * Shows a PIN to the user. The PIN is copied to the clipboard and posted in a notification whose
 * title and text are string resources formatted with it. display and remove use the same fixed
 * notification id, so each new display replaces the previous notification and remove cancels
 * whichever one is shown. getNotificationChannel supplies the channel id, creating the channel
 * first on Android O and later.
 */
package fr.pelderio.sop.vk.internal.ble;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import fr.pelderio.sop.vk.R;

public class DisplayBlePin {

    private static final String TAG = "DisplayBlePin";

    /**
     * Shared by display and remove; a second notify with this id updates the shown notification
     * instead of adding another.
     */
    public static final int BASE_NOTIFICATION_ID = 19811981;
    public static final String CHANNEL_ID = "fr.pelderio.sop.vk.VK_NOTIF_PIN_CHANNEL";
    public static final int CHANNEL_IMPORTANCE = NotificationManager.IMPORTANCE_HIGH;

    public static void display(Context context, String pin) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label is what the system shows for the clip; the clip text is the bare PIN.
        ClipData clip = ClipData.newPlainText("Pin code", pin);
        clipboard.setPrimaryClip(clip);

        String title = context.getString(R.string.notif_display_pin_ble_title, pin);
        String message = context.getString(R.string.notif_display_pin_ble_description, pin);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getNotificationChannel(context))
                .setContentTitle(title)
                .setContentText(Html.fromHtml(message))
                .setSmallIcon(R.drawable.ic_lock_open_black_24dp);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(BASE_NOTIFICATION_ID, builder.build());
    }

    public static void remove(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(BASE_NOTIFICATION_ID);
    }

    /**
     * Returns null before Android O, where channels don't exist and NotificationCompat ignores the
     * channel id.
     */
    private static String getNotificationChannel(Context context) {
        String channelId = null;

        // Notification channels are new in O and up
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            final String channelName = context.getString(R.string.channel_name);
            final String channelDescription = context.getString(R.string.channel_description);

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, CHANNEL_IMPORTANCE);
            channel.setDescription(channelDescription);
            channelId = CHANNEL_ID;

            Log.i(TAG, "Create notification channel");

            // Register the channel with the system;
            // you can't change the importance or other notification behaviors after this
            final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // This runs on every display; for an id that already exists the system keeps the
            // channel and only updates its name and description.
            notificationManager.createNotificationChannel(channel);
        }

        return channelId;
    }

    private DisplayBlePin() {
        // empty
    }
}
