package fr.pelderio.sop.vk.internal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.NotificationCompat;

import fr.pelderio.sop.vk.R;
import fr.pelderio.sop.vk.VirtualKeyManager;
import fr.pelderio.sop.vk.VirtualKeyNotificationFactory;

public class VirtualKeyNotificationDefault extends VirtualKeyNotificationFactory {
    private static final String TAG = "VKNotifDef";

    public static final String DEFAULT_CHANNEL_ID = "fr.pelderio.sop.vk.VK_NOTIF_CHANNEL";
    public static final int DEFAULT_CHANNEL_IMPORTANCE = NotificationManager.IMPORTANCE_LOW;
    /**
     * At most this many distinct keys get notification ids. Ids run from the base, 2000 to 2003
     * here.
     */
    public static final int DEFAULT_NUMBER_NOTIFICATION_MAX = 4;
    public static final int DEFAULT_BASE_NOTIFICATION_ID = 2000;

    /**
     * Creates the notification channel on demand (depending on SDK version).
     * @param context caller application (for resources)
     * @return the channel identifier created, or {@code null} before Android O
     */
    private static String getNotificationChannel(Context context) {
        String channelId = null;
        // Channels exist only from Android O. Before that, the channel id stays null and the
        // builders get null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.channel_name);
            String description = context.getString(R.string.channel_description);
            channelId = DEFAULT_CHANNEL_ID;
            NotificationChannel channel = new NotificationChannel(channelId, name, DEFAULT_CHANNEL_IMPORTANCE);
            channel.setDescription(description);
            Log.i(TAG, "Create notification channel");
            // This runs on every construction. Creating a channel with an existing id does not
            // fail.
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
        return channelId;
    }

    // Identifier of CarId associated to notification In order to send car status update
    private final String[] mNotifId2CarId = new String[DEFAULT_NUMBER_NOTIFICATION_MAX];

    private final Context mContext;
    private final String mChannelId;
    private final int mBaseNotificationId;

    public VirtualKeyNotificationDefault(Context context) {
        super(context);
        mContext = context;
        mChannelId = getNotificationChannel(context);
        mBaseNotificationId = DEFAULT_BASE_NOTIFICATION_ID;
    }

    /**
     * Returns the default notification to be used when waiting for automatic
     * start/stop service
     * @return the notification as well as its notification id
     */
    @Override
    public Pair<Notification, Integer> getGenericNotification() {
        // Prepare content
        String title = mContext.getString(R.string.notif_generic_name);
        String text = mContext.getString(R.string.notif_generic_description);
        // Prepare notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, mChannelId)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_lock_open_black_24dp);
        // The generic notification takes a slot under the key "default", shared with car ids. A
        // car whose id is "default" would get the same notification id.
        return new Pair<>(builder.build(), getNotificationIdForCarId("default"));
    }

    /**
     * Returns an appropriate notification for a given car and status
     * @param carId identifier of the car that shall be mention on notification
     * @param carName user custom name of the car
     * @param notificationState state of the car (1: ready, 2: start, other: wait)
     * @return the car status notification as well as an unique static id for the identifier provided
     *
     */
    @Override
    public Pair<Notification, Integer> getCarNotification(String carId, String carName, int notificationState) {
        boolean addActions = false;
        // Prepare content
        String title = mContext.getString(R.string.notif_car_name);
        String text;
        switch (notificationState) {
            case STATE_IN_PROXIMITY:
                text = mContext.getString(R.string.notif_car_description_ready, carName);
                addActions = true;
                break;
            case STATE_IN_START_ENGINE_AREA:
                text = mContext.getString(R.string.notif_car_description_start, carName);
                break;
            default:
                text = mContext.getString(R.string.notif_car_description_wait, carName);
                break;
        }
        // Prepare notification
        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(mContext, mChannelId)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_lock_outline_black_24dp);

        // Only the "ready" state (1) gets lock and unlock actions.
        if (addActions) {
            notifBuilder
                    .addAction(R.drawable.ic_lock_open_black_24dp, mContext.getString(R.string.action_unlock),
                            VirtualKeyManager.getInstance().getPendingUnlockIntent(0, carId))
                    .addAction(R.drawable.ic_lock_outline_black_24dp, mContext.getString(R.string.action_lock),
                            VirtualKeyManager.getInstance().getPendingLockIntent(0, carId));
        }

        return new Pair<>(notifBuilder.build(), getNotificationIdForCarId(carId));
    }

    /**
     * Finds an unique identifier for the notifiction of the car identifier given
     * @param carId for which a notification id is searched for
     * @return if no previous notification id exist, allocates a new one (either a free one or returns 0)
     */
    private int getNotificationIdForCarId(String carId) {
        // carId must be non-null once any slot is filled, since equals is called on it. The scan
        // continues past the first free slot so an existing mapping further on is still found. For
        // example, after "default" and "A", a new "B" gets 2002.
        int freeNotifId = -1;
        for (int idx = 0 ; idx < mNotifId2CarId.length ; idx++) {
            if ((mNotifId2CarId[idx] == null) && (freeNotifId < 0)) {
                freeNotifId = idx;
            } else if (carId.equals(mNotifId2CarId[idx])) {
                return mBaseNotificationId + idx;
            }
        }
        // When all slots are taken, 0 is returned for every new key, so those keys share id 0.
        if (freeNotifId >= 0) {
            // Store the new mapping
            mNotifId2CarId[freeNotifId] = carId;
            return mBaseNotificationId + freeNotifId;
        } else {
            // Not available
            return 0;
        }
    }
}
