package fr.pelderio.sop.vk;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import fr.pelderio.sop.vk.internal.VirtualKeyService;
import fr.pelderio.sop.vk.internal.VirtualKeyServiceConnection;
import fr.pelderio.sop.vk.internal.kamereon.worker.GetTokenWorker;
import fr.pelderio.sop.vk.internal.security.SecureStore;

/**
 * Process-wide entry point to the virtual key service. Operations on the service are queued as
 * jobs that run once the service connection is available.
 */
public final class VirtualKeyManager {
    public static final int REMOTE_PARKING_NON_SUPPORTED = 0;

    private final String TAG = "VirtualKeyMgr";

    private static VirtualKeyManager sInstance;

    private final Context mContext;


    private VirtualKeyManager(Context context) {
        mContext = context;
    }

    /**
     * Keeps only the application context, so no activity is retained by the singleton. Only the
     * first call takes effect; later calls are ignored.
     */
    public static void createInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VirtualKeyManager(context.getApplicationContext());
        }
    }

    /**
     * Null until createInstance has been called.
     */
    public static VirtualKeyManager getInstance() {
        return sInstance;
    }

    /**
     * Listen to repository events
     *
     * @param listener The listener that will be notified
     */
    public void addRepositoryEventListener(final RepositoryEventListener listener, final boolean fetchVKs, final Handler handler) {
        VirtualKeyServiceConnection.get(mContext).then(new VirtualKeyServiceConnection.Job() {
            @Override
            public void doJob(VirtualKeyService.LocalBinder virtualKeyService) {
                virtualKeyService.addRepositoryListener(VirtualKeyServiceConnection.createRepoListenerAdapter(listener, handler), fetchVKs);
            }
        });
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this overload must be called from a
     * thread that has one; listener events are delivered on that thread.
     */
    public void addRepositoryEventListener(final RepositoryEventListener listener, final boolean fetchVKs) {
        addRepositoryEventListener(listener, fetchVKs, new Handler());
    }

    /**
     * Clear listener previously set using {@link VirtualKeyManager#addRepositoryEventListener(RepositoryEventListener, boolean, Handler)}
     *
     * @param listener The listener to remove
     */
    public void removeRepositoryEventListener(final RepositoryEventListener listener) {
        // Nothing is done for a listener that was never added or was already removed.
        final VirtualKeyServiceConnection.RepoListenerAdapter adapter = VirtualKeyServiceConnection.getRepoListenerAdapter(listener);
        if (adapter != null) {
            // clear adapter for race condition corner case :
            //  removeRepositoryEventListener is called while a notification is on going
            adapter.clear();
            VirtualKeyServiceConnection.get(mContext).then(new VirtualKeyServiceConnection.Job() {
                @Override
                public void doJob(VirtualKeyService.LocalBinder virtualKeyService) {
                    virtualKeyService.removeRepositoryListener(adapter);
                }
            });
        }
    }


    public String getSpInfoToken() {
        SecureStore store = SecureStore.getInstance(mContext);
        // SP keys are generated on first use, before the token that depends on them is built.
        store.generateAllSpKeyIfNeeded(REMOTE_PARKING_NON_SUPPORTED);
        return (store.generateSpInfoToken(REMOTE_PARKING_NON_SUPPORTED));
    }

    public void addNewRight(String carId, String rightToken) {
        // The right token also serves as the display name, and no car token is sent.
        addNewRight(carId, rightToken, rightToken, null);
    }

    public void addNewRight(String vin, String rightToken, String name, String connectedDeviceToken) {
        addNewRight(vin, rightToken, name, connectedDeviceToken, null);
    }

    /**
     * Add a right to the current application
     * <p>
     * Provisioning is an async proccess, so the application have to pass a callback to be notified on provisioning result
     *
     * @param vin           VIN car_identifier
     * @param rightToken    right identifier
     * @param name          For UX purpose, the name of the car
     * @param carToken      The car token
     * @param addCarCallback Callback to receive provisioning action result
     */
    public void addNewRight(String vin, String rightToken, String name, String carToken, AddNewRightCallback addCarCallback) {
        addNewRight(vin, rightToken, name, carToken, addCarCallback, true);
    }

    /**
     * Enqueues token fetching as WorkManager work. When a callback is given, it watches that
     * work's state. LiveData.observeForever must be called on the main thread.
     */
    public void addNewRight(String vin, String rightToken, String name, String carToken, AddNewRightCallback addCarCallback, boolean callbackOnMainThread) {
        WorkRequest request = GetTokenWorker.getWorkRequest(rightToken, vin, name, carToken);
        WorkManager.getInstance().enqueue(request);
        if (addCarCallback != null) {
            final LiveData<WorkInfo> liveData = WorkManager.getInstance().getWorkInfoByIdLiveData(request.getId());
            liveData.observeForever(new Observer<WorkInfo>() {
                @Override
                public void onChanged(final WorkInfo workInfo) {
                    // Only SUCCEEDED and FAILED (or CANCELLED, e.g. by deleteRight) trigger the
                    // callback; each removes this observer so the callback runs at most once.
                    // Other states leave it attached.
                    if (workInfo != null) {
                        if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                            liveData.removeObserver(this);
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    addCarCallback.onSuccess(rightToken, name);
                                }
                            };
                            // onChanged already runs on the main thread, so the inline branch
                            // calls back there, while the other branch starts a new thread for
                            // each result.
                            if (!callbackOnMainThread) {
                                Log.i(TAG, "addNewRight succeed on background thread");
                                Thread th = new Thread(runnable);
                                th.start();
                            } else {
                                Log.i(TAG, "addNewRight succeed on mainthread");
                                runnable.run();
                            }
                        } else if (workInfo.getState() == WorkInfo.State.FAILED || workInfo.getState() == WorkInfo.State.CANCELLED) {
                            liveData.removeObserver(this);
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    // The failure reason is always the literal "unknown"; no work
                                    // output is read.
                                    addCarCallback.onFailure(rightToken, name, "unknown");
                                }

                            };
                            if (!callbackOnMainThread) {
                                Log.i(TAG, "addNewRight failed on background thread");
                                Thread th = new Thread(runnable);
                                th.start();
                            } else {
                                Log.i(TAG, "addNewRight failed on mainthread");
                                runnable.run();
                            }
                        }
                    }
                }
            });
        }
    }

    public void deleteRight(String rightToken) {
        // Cancellation happens immediately, while key removal waits for the service connection.
        WorkManager.getInstance().cancelAllWorkByTag(GetTokenWorker.getTagForRightId(rightToken));
        VirtualKeyServiceConnection.get(mContext).then(new VirtualKeyServiceConnection.Job() {
            @Override
            public void doJob(VirtualKeyService.LocalBinder virtualKeyService) {
                virtualKeyService.removeAllVirtualKeyWithRightId(rightToken);
            }
        });
    }


    /**
     * rid is the request code, so different values yield distinct PendingIntents.
     * FLAG_UPDATE_CURRENT refreshes the extras of an existing matching intent.
     */
    public PendingIntent getPendingLockIntent(int rid, String carId) {
        return PendingIntent.getService(mContext, rid /* request code */,
                VirtualKeyService.getLockIntent(mContext, carId), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public PendingIntent getPendingUnlockIntent(int rid, String carId) {

        return PendingIntent.getService(mContext, rid /* request code */,
                VirtualKeyService.getUnlockIntent(mContext, carId), PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * {@link #openVirtualKeyfob(VirtualKeyfob.Callback, VirtualKeyfob.ProvisioningCallback)}
     */
    public VirtualKeyfob openVirtualKeyfob(VirtualKeyfob.Callback callback) {
        return (openVirtualKeyfob(callback, null));
    }

    /**
     * Create a new {@link VirtualKeyfob virtual keyfob}
     * <p>
     * The virtual Keyfob will not emit any command until his method {@link VirtualKeyfob#resume() resume()} will
     * be called once a screen is displayed. Conversely, a call to {@link VirtualKeyfob#pause() pause()} shall be
     * done to stop bluetooth scan and reduce power consumption when nos screen that require virtual keyfob is displayed.
     * Last, when the virtual keyfob component is not needed anymore, {@link VirtualKeyfob#destroy() destroy()} must be
     * called to release associated ressources
     *
     * @return The virtual keyfob instance
     */
    public VirtualKeyfob openVirtualKeyfob(VirtualKeyfob.Callback callback, VirtualKeyfob.ProvisioningCallback provisioningCallback) {
        // Any non-null provisioning callback is rejected, so only the null path below is ever
        // reached.
        if (provisioningCallback != null) {
            throw new RuntimeException("provisioningCallback ONLY AVAILABLE for build with PROVISIONING_MODE set to true");
        }
        // Returned before the service is bound; the keyfob is told of the connection through
        // onVirtualKeyServiceConnected, and of its loss through onVirtualKeyServiceDisconnected.
        final VirtualKeyfob instance = new VirtualKeyfob(mContext, callback, provisioningCallback);
        VirtualKeyServiceConnection.get(mContext).then(new VirtualKeyServiceConnection.Job() {
            @Override
            public void doJob(VirtualKeyService.LocalBinder virtualKeyService) {
                instance.onVirtualKeyServiceConnected(virtualKeyService);
            }
        }).catchConnectionLost(new VirtualKeyServiceConnection.Job() {
            @Override
            public void doJob(VirtualKeyService.LocalBinder virtualKeyService) {
                instance.onVirtualKeyServiceDisconnected();
            }
        });
        return (instance);
    }


    /**
     * Register a new {@link VirtualKey}
     * <p>
     *
     * @param virtualKey VirtualKey to register
     */
    public void register(final VirtualKey virtualKey) {
        VirtualKeyServiceConnection.get(mContext).then(new VirtualKeyServiceConnection.Job() {
            @Override
            public void doJob(VirtualKeyService.LocalBinder virtualKeyService) {
                virtualKeyService.addVirtualKey(virtualKey);
            }
        });
    }

    /**
     * Remove the specified {@link VirtualKey registered Virtual Key}
     * <p>
     *
     * @param virtualKey VirtualKey to remove
     */
    public void remove(VirtualKey virtualKey) {
        // Removes by id, which is the hash of the key's jti, so any registered key with the same
        // id is targeted.
        this.remove(virtualKey.getId());
    }

    /**
     * Remove the {@link VirtualKey registered Virtual Key} matching with identifier passed in argument
     * <p>
     *
     * @param virtualKeyId Identifier of the VirtualKey to remove
     */
    public void remove(final long virtualKeyId) {
        VirtualKeyServiceConnection.get(mContext).then(new VirtualKeyServiceConnection.Job() {
            @Override
            public void doJob(VirtualKeyService.LocalBinder virtualKeyService) {
                virtualKeyService.removeVirtualKey(virtualKeyId);
            }
        });
    }


    public static final String ACTION_VIRTUALKEY_EXPIRATION = "fr.pelderio.sop.vk.ACTION_NEW_VIRTUALKEY";
    public static final String ACTION_DEVICE_ENTER_START_AREA = "fr.pelderio.sop.vk.ACTION_DEVICE_ENTER_START_AREA";
    public static final String ACTION_DEVICE_LEAVE_START_AREA = "fr.pelderio.sop.vk.ACTION_DEVICE_LEAVE_START_AREA";
    public static final String ACTION_CAR_IN_PROXIMITY = "fr.pelderio.sop.vk.ACTION_CAR_IN_PROXIMITY";
    public static final String ACTION_CAR_NOT_IN_RANGE = "fr.pelderio.sop.vk.ACTION_CAR_NOT_IN_RANGE";

    public static final String EXTRA_VIRTUAL_KEY_ID = "fr.pelderio.sop.vk.EXTRA_VIRTUAL_KEY_ID";
    public static final String EXTRA_VIRTUAL_EXPIRATION_DATE = "fr.pelderio.sop.vk.EXTRA_VIRTUAL_KEY_EXPIRATION";

    public static final String EXTRA_CAR_ID = "fr.pelderio.sop.vk.EXTRA_CAR_ID";
    public static final String EXTRA_CAR_NAME = "fr.pelderio.sop.vk.EXTRA_CAR_NAME";
    public static final String EXTRA_CAR_REMOTE_PARKING = "fr.pelderio.sop.vk.EXTRA_REMOTE_PARKING";


    /**
     * RepositoryEventListener callback interface. This interface may be (un)registered with the
     * {@link #addRepositoryEventListener(RepositoryEventListener, boolean, Handler)} methods.
     */
    public interface RepositoryEventListener {
        /**
         * {@link VirtualKey VirtualKey} has been registered.
         *
         * @param virtualKey The new virtual key added
         */
        void onVirtualKeyAdded(VirtualKey virtualKey);

        /**
         * {@link VirtualKey VirtualKey} has been removed.
         *
         * @param virtualKey The virtual key removed
         */
        void onVirtualKeyRemoved(VirtualKey virtualKey);

        /**
         * call at the end of
         * {@link #addRepositoryEventListener(RepositoryEventListener, boolean, Handler)} when
         * fetchVKs parameter is true.
         * <p>
         */
        void onFetchAllVirtualKeyDone();
    }

    /**
     * {@link #addNewRight(String, String, String, String, AddNewRightCallback) callback interface }
     * <p>
     * Notify the application of provisioning success or failure
     */
    public interface AddNewRightCallback {
        /**
         * Notify the application about provisioning success
         *
         * @param renaultAccessToken the right identifier
         * @param vkName             VirtualKey name
         */
        void onSuccess(String renaultAccessToken, String vkName);

        /**
         * Notify the application about provisioning failure
         *
         * @param renaultAccessToken the right identifier for which provisioning failure occurs
         * @param vkName             VirtualKey registered name
         * @param reason             Human readable description of failure reason
         */
        void onFailure(String renaultAccessToken, String vkName, String reason);
    }


}
