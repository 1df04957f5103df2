package fr.pelderio.sop.vk;

import android.content.Context;
import android.os.Handler;

import fr.pelderio.sop.vk.internal.VirtualKeyInternalCommand;
import fr.pelderio.sop.vk.internal.VirtualKeyService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>
 * The <code>VirtualKeyfob</code> class is one of the two main classes used to operate a Virtual key (the other one is the <code>VirtualKey</code> class).<br>
 * <code>VirtualKeyfob</code> provides functions to enable/disable the connection between the device (smartphone) and the car.<br>
 * When this connection is established, it is possible to send commands to the car (lock, unlock,...) and to receive a callback for each status changed of car.<br>
 * A <code>VirtualKeyfob</code> can support several cars. Only one will be managed at a time.<br>
 * <p>
 */
public final class VirtualKeyfob {

    private static final String TAG = "VirtualKeyfob";

    public interface CommandCallback {
        /**
         * Callback: This method is called after sendCommand<br>
         * result is true if the command was run by the car<br>
         *
         * @param result true if command was run by the car
         */
        void onCommandCompleted(boolean result);
    }

    public interface Callback {
        /**
         * Callback: This method is called when the provisioning state of a car changes.<br>
         * <b>Note:</b> Only called during provisioning <br>
         *
         * @param carId    GUID of car
         * @param ongoing  true if provisioning is ongoing, false is finished
         */
        void onCarIsProvisioning(String carId, boolean ongoing);

        /**
         * Callback: This method is called when car comes in range and was not already present.<br>
         * <p>
         * <code>onCarNotInRange</code> will be called when car goes out of range
         *
         * @param carId    GUID of car
         * @param carName  Name of car
         */
        void onCarInProximity(String carId, String carName);

        /**
         * Callback: This method is called when car is out of range, it will be called only if car was in range<br>
         *
         * @param carId    GUID of car
         * @param carName  Name of car that goes out of range
         */
        void onCarNotInRange(String carId, String carName);

        void onChannelBuilt(String carId);

        /**
         * Callback: This method is called when car enter the start area<br>
         *
         * @param carId     GUID of car
         * @param carName   Name of car
         */
        void onEnterStartArea(String carId, String carName);

        /**
         * Callback: This method is called when car leaves the start area<br>
         *
         * @param carId     GUID of car
         * @param carName   Name of car
         */
        void onLeavingStartArea(String carId, String carName);

        /**
         * Callback: This method is called when a command is run<br>
         *
         * @param carId Guid of car
         * @param cmd   Command run
         */
        void onCommandRun(String carId, VirtualKey.Command cmd);

        /**
         * Callback: This method is called when a command failed<br>
         *
         * @param carId Guid of car
         */
        void onCommandFail(String carId);

        /**
         * Simple helper, the class allows you to only implement methods you care about.
         * <code>Callback cb = <b>new Callback.Helper</b>(){...};</code>
         */
        class Helper implements Callback {

            @Override
            public void onCarIsProvisioning(final String carId, final boolean ongoing) {
            }

            @Override
            public void onCarInProximity(final String carId, final String carName){
            }

            @Override
            public void onCarNotInRange(final String carId, final String carName){
            }

            @Override
            public void onChannelBuilt(final String carId) {
            }

            @Override
            public void onEnterStartArea(String carId, String carName) {
            }

            @Override
            public void onLeavingStartArea(String carId, String carName) {
            }

            @Override
            public void onCommandRun(final String carId, final VirtualKey.Command command){
            }

            @Override
            public void onCommandFail(final String carId) {
            }

        }
    }

    private final CopyOnWriteArrayList<CommandCallbackWrapper> mCommandCallbacks = new CopyOnWriteArrayList<>();
    private final Callback mCallback;
    private final Handler mHandler;
    private final ArrayList<String> mAccessibleVirtualKey = new ArrayList<>();
    private final HashMap<String, Integer> mVirtualKeyFlags = new HashMap<>();
    private boolean mPresent = false;
    private String mCurrentCarId = null;
    private VirtualKeyService.LocalBinder mService = null;
    private boolean mDestroyed = false;

    private VirtualKeyService.CarEventListener mListener = new VirtualKeyService.CarEventListener() {

        @Override
        public void onCarInProximity(final String carId, final String carName, final int theFlags) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The contains check keeps one entry per car and fires onCarInProximity only
                    // on the first sighting. The flags stored here are what getSupportedCommand
                    // parses.
                    if (!mDestroyed && !mAccessibleVirtualKey.contains(carId)) {
                        mAccessibleVirtualKey.add(carId);
                        mVirtualKeyFlags.put(carId, theFlags);
                        mCallback.onCarInProximity(carId, carName);
                    }
                }
            });
        }

        @Override
        public void onCarInShortRange(final String carId, final String carName, final boolean inShortRange) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mDestroyed) {
                        if (inShortRange) {
                            mCallback.onEnterStartArea(carId, carName);
                        } else {
                            mCallback.onLeavingStartArea(carId, carName);
                        }
                    }
                }
            });
        }

        @Override
        public void onCarOutOfRange(final String carId, final String carName) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Only cars already reported in proximity produce onCarNotInRange. If the
                    // departing car is the current one, it is cleared so later commands have no
                    // target.
                    if (!mDestroyed && mAccessibleVirtualKey.contains(carId)) {
                        mAccessibleVirtualKey.remove(carId);
                        mVirtualKeyFlags.remove(carId);
                        mCallback.onCarNotInRange(carId, carName);
                        if( mCurrentCarId != null && mCurrentCarId.equals(carId) ) {
                            mCurrentCarId = null;
                        }
                    }
                }
            });
        }
        
        @Override
        public void onCarProvisioning(final String carId, final boolean ongoing) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mDestroyed) {
                        mCallback.onCarIsProvisioning(carId, ongoing);
                    }
                }
            });
        }

        @Override
        public void onCmdRun(final String carId, final VirtualKeyInternalCommand vkCommand) {
            // When the internal command has no public Command, nothing is posted. Pending
            // callbacks for that car then stay waiting until a failure or destroy().
            final VirtualKey.Command command = VirtualKey.Command.fromInternalCommand(vkCommand);
            if (command != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mDestroyed) {
                            mCallback.onCommandRun(carId, command);
                            // The iterator walks a snapshot of the copy-on-write list, so removing
                            // while iterating is allowed. Every pending wrapper with the same car
                            // and command completes, not just the first one.
                            for (CommandCallbackWrapper commandCallback : mCommandCallbacks) {
                                if (commandCallback.onCommandSuccess(carId, command)) {
                                    mCommandCallbacks.remove(commandCallback);
                                }
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onCmdFail(final String carId) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mDestroyed) {
                        mCallback.onCommandFail(carId);
                        // A failure is not matched on command, so every pending callback for this
                        // car completes with false.
                        for (CommandCallbackWrapper commandCallback : mCommandCallbacks) {
                            if (commandCallback.onCommandFail(carId)) {
                                mCommandCallbacks.remove(commandCallback);
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onChannelBuilt(final String carId) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mDestroyed) {
                        mCallback.onChannelBuilt(carId);
                    }
                }
            });
        }

        @Override
        public void onProvisioningMessage(final String carId, final String msg) {
            if (mProvisioningCallback != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mDestroyed) {
                            mProvisioningCallback.onTokenReceived(carId, msg);
                        }}
                });
            }
        }

    };

    private class CommandCallbackWrapper {
        private final String carId;
        private final VirtualKey.Command command;
        private final CommandCallback callback;

        private CommandCallbackWrapper(String carId, VirtualKey.Command command, CommandCallback callback) {
            this.carId = carId;
            this.command = command;
            this.callback = callback;
        }

        public boolean onCommandFail(String carId) {
            if (this.carId.equals(carId)) {
                callback.onCommandCompleted(false);
                return true;
            }
            return false;
        }

        public boolean onCommandSuccess(String carId, VirtualKey.Command command) {
            if (this.carId.equals(carId) && this.command.equals(command)) {
                callback.onCommandCompleted(true);
                return true;
            }
            return false;
        }
    }

    private final ProvisioningCallback mProvisioningCallback;

    public interface ProvisioningCallback {

        void onTokenReceived(String carId, String token);

    }

    /**
     * The only constructors throw on a non-null provisioning callback, so mProvisioningCallback is
     * always null here. As a result, onProvisioningMessage never posts anything.
     */
    VirtualKeyfob(Context context, Callback callback, ProvisioningCallback provisioningCallback) {
        if (provisioningCallback != null) {
            throw new RuntimeException("provisioningCallback ONLY AVAILABLE for build with PROVISIONING_MODE set to true");
        }
        mCallback = callback;
        mProvisioningCallback = provisioningCallback;
        // Every listener event is re-posted on the main looper, so the callbacks and the proximity
        // list and flag map are updated on the main thread.
        mHandler = new Handler(context.getMainLooper());
    }

    VirtualKeyfob(Context context, Callback callback) {
        this(context, callback, null);
    }

    /**
     * @return a list of carId's car in proximity
     */
    public List<String> getCarInProximity() {
        // This returns the internal list itself, which the main thread changes as cars come and
        // go.
        return mAccessibleVirtualKey;
    }

    public boolean isCarInProximity(String carId) {
        return carId != null ? mAccessibleVirtualKey.contains(carId) : false;
    }

    public boolean isCarProvisioning() {
        return isCarProvisioning(mCurrentCarId);
    }


    public boolean isCarProvisioning(String carId) {
        return mService != null && carId != null ? mService.isProvisioning(carId) : false;
    }

    public boolean isInStartArea(String carId) {
        return mService != null && carId != null ? mService.isInStartArea(carId) : false;
    }

    /**
     * This method change the context (car) in use.<br>
     * All commands will apply to this car<br>
     *
     * @param carId GUID of new car to apply command to
     */
    public void setCurrentCar(String carId) {
        // This runs when either id is null or the ids differ. Setting the same car again does
        // nothing.
        if (mCurrentCarId == null || carId == null || !mCurrentCarId.equals(carId)) {
            // The service is switched only while resumed and bound. Otherwise only the id is
            // recorded, and resume() or the service connection resumes it later.
            if (mPresent && mService != null) {
                if (mCurrentCarId != null)
                    mService.pause(mCurrentCarId);
                if (carId != null)
                    mService.resume(carId);
            }
            mCurrentCarId = carId;
        }
    }

    /**
     * This method is required to set command on proper car<br>
     *
     * @return null if there is no context selected
     */
    public String getCurrentCar() {
        return mCurrentCarId;
    }

    /**
     * @return user defined name for current car (set according AA)
     */
    public String getName() {
        return getName(mCurrentCarId);
    }

    /**
     * @param carId GUID of new car to get name for
     * @return user defined name for car (set according AA) or empty string if car is not found
     */
    public String getName(String carId) {
        return carId != null && mService != null ? mService.getName(carId) : "";
    }

    /**
     * @return an array of Command supported by the current car
     */
    public VirtualKey.Command[] getSupportedCommand() {
        if(mCurrentCarId != null) {
            Integer carFlags = mVirtualKeyFlags.get(mCurrentCarId);
            if (carFlags != null) {
                return VirtualKey.Command.parseFlags(carFlags);
            }
        }
        // The array is empty when no car is selected or the current car has no recorded flags,
        // meaning it is not in proximity.
        return new VirtualKey.Command[]{};
    }

    /**
     * Send lock command to vehicle defined by context<br>
     * <p>
     * <code>onCommandRun(cmd)</code> will be called when approx when lock function is executed (if supported)<br>
     */
    public void lock() {
        sendCommand(VirtualKey.Command.LOCK);
    }

    /**
     * Send unlock command to vehicle defined by context<br>
     * <p>
     * <code>onCommandRun(cmd)</code> will be called when approx when unlock function is executed (if supported)<br>
     */
    public void unlock() {
        sendCommand(VirtualKey.Command.UNLOCK);
    }

    /**
     * same as unlock but start authorization is not granted
     * <p>
     * <code>onCommandRun(cmd)</code> will be called when approx when unlock function is executed (if supported)<br>
     */
    public void unlockNoStartEngine() {
        sendCommand(VirtualKey.Command.UNLOCK_NO_START_ENGINE);
    }

    /**
     * granting start authorization
     * <p>
     * <code>onCommandRun(cmd)</code> will be called when approx when unlock function is executed (if supported)<br>
     */
    public void authorizeStartEngine() {
        sendCommand(VirtualKey.Command.AUTHORIZE_START_ENGINE);
    }

    /**
     * Sends predefined command
     * @param command the Command to be sent
     */
    public void sendCommand(VirtualKey.Command command) {
        sendCommand(command, null);
    }

    /**
     * Sends predefined command
     * @param command the Command to be sent
     * @param callback to be called when the command has been completed
     */
    public void sendCommand(VirtualKey.Command command, CommandCallback callback) {
        if (mCurrentCarId != null && mService != null) {

            if (callback != null) {
                // The callback is registered before the command goes to the service, so a result
                // arriving on the main thread can find it.
                mCommandCallbacks.add(new CommandCallbackWrapper(mCurrentCarId, command, callback));
            }
            mService.sendCommand(mCurrentCarId, command.toInternalCommand());

        } else if (callback != null) {
            // Without a current car or a bound service, the callback still completes with false.
            // It completes later on the main thread, never inside this call, the same as a service
            // result.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onCommandCompleted(false);
                }
            });
        }

    }

    /**
     * send a provisioning command
     * @param value Specifies an action to be done by the client app
     */
    public void sendProvisioningCommand(byte value) {
        throw new RuntimeException("sendProvisioningCommand ONLY AVAILABLE for build with PROVISIONING_MODE set to true");
    }

    /**
     * send a cloud provisioning token
     *
     * @param value token to be provisioned to the vehicle
     */
    public void sendCarProvisioningToken(String value) {
        throw new RuntimeException("sendCloudProvisioningToken ONLY AVAILABLE for build with PROVISIONING_MODE set to true");
    }

    /**
     * send user defined message
     * <br>
     * @param message message to be sent
     */
    public void sendMessage(String message) {
        throw new RuntimeException("sendMessage ONLY AVAILABLE for build with PROVISIONING_MODE set to true");
    }

    /**
     * Calling this method enables scanning and makes the VirtualKey working<br>
     */
    public void resume() {
        // mPresent is kept even when unbound, so onVirtualKeyServiceConnected can apply it later.
        mPresent = true;
        if (mService != null) {
            if (mCurrentCarId != null)
                mService.resume(mCurrentCarId);
            mService.scanForce(true);
        }
    }

    /**
     * This method will suspend scanning - engine will not be calculate data<br>
     */
    public void pause() {
        if (mService != null) {
            if (mCurrentCarId != null)
                mService.pause(mCurrentCarId);
            mService.scanForce(false);
        }
        // mPresent is cleared after pausing, so a later connection does not restart scanning.
        mPresent = false;
    }

    public void destroy() {
        // The flag is set first so runnables already posted are dropped. Callbacks still pending
        // are cleared and never called.
        mDestroyed = true;
        mCommandCallbacks.clear();
        if (mService != null) {
            mService.removeCarEventListener(mListener);
            mService = null;
        }
    }

    /**
     * Once destroyed, a late connection is ignored and no listener is registered.
     */
    void onVirtualKeyServiceConnected(VirtualKeyService.LocalBinder service) {
        if (!mDestroyed) {
            mService = service;
            mService.addCarEventListener(mListener);
            // Replays a resume() that happened before the service was bound.
            if (mPresent) {
                mService.scanForce(true);
                if (mCurrentCarId != null) {
                    mService.resume(mCurrentCarId);
                }
            }
            // Cars the service already sees are reported through onCarInProximity, because the
            // listener missed their proximity events. As on the listener path, a car already
            // listed (e.g. on a reconnection) is skipped.
            List<String> carIds = mService.getAccessibleCar();
            for (String carId : carIds) {
                if (mAccessibleVirtualKey.contains(carId)) continue;
                mAccessibleVirtualKey.add(carId);
                mVirtualKeyFlags.put(carId, mService.getFlags(carId));
                mCallback.onCarInProximity(carId, mService.getName(carId));
            }
        }
    }

    void onVirtualKeyServiceDisconnected() {
        // Only the reference is dropped. Commands then complete with false until a new connection
        // arrives.
        mService = null;
    }

}
