package fr.pelderio.sop.vk;

import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import fr.pelderio.sop.vk.internal.VirtualKeyNotificationDefault;

import java.lang.reflect.InvocationTargetException;

/**
 * This class must be derived in order to provide customized notification for car present.
 * <p>
 * - The implementation class name is read from the application meta-data {@link #META_NOTIFICATION_CLASS}
 * - if it is missing or cannot be instantiated, a default implementation is used
 *
 * <br><br>-----------------------------------------------------<br>
 * <br><b>Implement NotificationFactoryService</b><br><br>
 * <pre>
 * import android.content.Context;
 *
 * import fr.pelderio.sop.vk.VirtualKeyNotificationFactory;
 * public class NotificationFactoryService extends {@link VirtualKeyNotificationFactory} {
 *     public NotificationFactoryService(Context context) {
 *         super(context);
 *     }
 *     {@literal @}Override
 *     public Pair<Notification, Integer> getGenericNotification() {
 *         Pair<Notification, Integer> notif =  {...}
 *         return notif;
 *     }
 *     {@literal @}Override
 *     public Pair<Notification, Integer> getCarNotification(String carId, String carName, int state) {
 *         Pair<Notification, Integer> notif =  {...}
 *         return notif;
 *     }
 * }
 * </pre>
 *
 */

public abstract class VirtualKeyNotificationFactory {

    private static final String TAG = "VkNotifFactory";

    /**
     * Notification state when default displayed.
     */
    public static final int STATE_DISCOVERING = 0;
    /**
     * Notification state when a car is found.
     */
    public static final int STATE_IN_PROXIMITY = 1;
    /**
     * Notification state when car is usable.
     */
    public static final int STATE_IN_START_ENGINE_AREA = 2;
    /**
     * To be used by creator of VK based application to set up custom notification
     * <br>Value must be set to the class name of implementation of this
     */
    public static final String META_NOTIFICATION_CLASS = "fr.pelderio.sop.vk.META_NOTIFICATION_CLASS";

    /**
     * @param context context given to the implementation
     */
    public VirtualKeyNotificationFactory(Context context) {
    }

    /**
     * Implement this to give a default notification
     *
     * @return a notification to be displayed when no car is present
     */
    public abstract Pair<Notification, Integer> getGenericNotification();

    /**
     * Implement this to give a car notification
     *
     * @param carId GUID of car
     * @param carName name of car
     * @param state state to be notified on
     * @return a notification to be displayed for the car, null by default
     */
    public Pair<Notification, Integer> getCarNotification(String carId, String carName, int state){
        // Subclasses that only override getGenericNotification get null for every car and state.
        return null;
    }

    /**
     *
     * @param context should be the application context
     */
    public static VirtualKeyNotificationFactory getInstance(Context context) {

        // The class name comes from the manifest meta-data, or is the default class name when the
        // key is absent, so the default class is loaded the same way as a custom one.
        final String ClassName = getClassName(context);
        VirtualKeyNotificationFactory factory = null;
        Class<?> clazz;

        Log.i(TAG, "Loads class:" + ClassName );
        try {
            clazz = context.getClassLoader().loadClass(ClassName);
            // getConstructor only finds a public constructor taking exactly a Context. A class
            // that is not a subclass of this one fails the cast with a ClassCastException, which
            // none of the catches below handle.
            factory = (VirtualKeyNotificationFactory) clazz.getConstructor(Context.class).newInstance(context);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Cannot load '" + ClassName + "':" + e );
            // Each load or instantiation failure below falls back to the default factory, so this
            // method returns non-null whenever it returns.
            factory = new VirtualKeyNotificationDefault(context);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "Cannot find constructor '" + ClassName + "':" + e );
            factory = new VirtualKeyNotificationDefault(context);
        } catch (IllegalAccessException | InstantiationException | InvocationTargetException e) {
            Log.e(TAG, "Fail to instantiate '" + ClassName + "':" + e );
            factory = new VirtualKeyNotificationDefault(context);
        }

        return factory;
    }

    private static String getClassName(Context context) {

        String className = VirtualKeyNotificationDefault.class.getName();

        try {
            // A missing meta-data bundle or key, or a package lookup failure, leaves the default
            // class name in place.
            Bundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (bundle != null && bundle.containsKey(META_NOTIFICATION_CLASS)) {
                className = bundle.getString(META_NOTIFICATION_CLASS);
            }
        }catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG,"Package not found: "+e);
        }

        return className;
    }
}
