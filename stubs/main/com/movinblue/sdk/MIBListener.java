/*
 * Stand-in for the MovinBlue SDK (com.movinblue.sdk, proprietary, not served): the callbacks that
 * MIBManager reports to, on the main thread. Written from module/ble/mib's MIBGlobalListener.
 */
package com.movinblue.sdk;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

public abstract class MIBListener {
    public abstract void onError(MIBException e);

    public abstract void onInitLibEnded(MIBException e);

    public abstract void onTAInstalling(int progression);

    public abstract void onTAInstallationEnded(MIBTa.InstallationStatus installationStatus, MIBException e);

    public abstract void onTAReady();

    public abstract void onInitializeUserEnded(String keyUserId, MIBException e);

    public abstract void onPushReceived(RemoteMessage remoteMessage);

    public abstract void onBleScanStatus(MIBBleManager.MIBBleScanStatus status, MIBException e);

    public abstract void onUpdate(List<MIBVehicle> vehicles);

    public abstract void onVehicleUpdated(MIBVehicle vehicle, MIBVehiclePropertyTable changed, MIBVehicleTable vehicles);

    public abstract void onVehicleAdded(MIBVehicle vehicle, MIBVehicleTable vehicles);

    public abstract void onVehicleRemoved(MIBVehicle vehicle, MIBVehicleTable vehicles);

    public abstract void onKeyTimeRangeAvailable(MIBVehicle vehicle);

    public abstract void onKeyTimeRangeExpired(MIBVehicle vehicle);

    public abstract void onRefreshKeys(MIBTa.KeyRetryStatus status, ArrayList<MIBKey> newShownKeys,
                                       ArrayList<MIBKey> keysWithVehicleId, ArrayList<MIBKey> keysWithoutVehicleId, MIBException e);

    public abstract void onCommandSent(MIBVehicle vehicle, MIBCommand.ActionType type);

    public abstract void onCommandProcessed(MIBVehicle vehicle, MIBCommand.ActionType type, MIBCommand.CommandStatus status, MIBException e);

    public abstract void onReadyToSendCommand();

    public void onVehicleTimeSynchronizing(MIBVehicle vehicle, int progression,
                                           MIBVehicleTimeSynchroManager.MIBTimeSynchronizationState step, boolean isMandatory) {
    }

    public void onVehicleTimeSynchronizationEnded(MIBVehicle vehicle, MIBVehicleTimeSynchroManager.State state,
                                                  MIBException e, boolean isMandatory) {
    }
}
