/*
 * Wraps one Android GATT client connection and runs its requests one at a time. Public calls such
 * as reads, writes, MTU or bond requests become Op objects in a queue. The head op is the one
 * waiting for a platform callback, and each GATT or bond callback calls dequeue to drop it and
 * start the next. Results go out to registered Listener objects, and a broadcast receiver
 * registered in the constructor answers PIN pairing requests and tracks the bond state of the
 * current device. Connection failures feed a static counter that can remove the device bond after
 * repeated failures, and the queue object is the lock that guards both the Gatt handle and the
 * queue.
 */
package fr.pelderio.sop.vk.internal.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * close() unregisters the bond receiver and releases the Gatt handle; any op submitted while no
 * Gatt handle exists is dropped.
 */
public class BleAdapter {

  private static final String TAG = "BleAdapter";

  /**
   * Static, so failure counts build up across every BleAdapter in the process, not per connection.
   */
  private static final HealthMonitoring HEALTH_MONITORING = new HealthMonitoring();

  /**
   * Descriptor looked up by enableCharacteristicNotification; a characteristic without it gets no
   * notification ops at all.
   */
  public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

  public static final int CONNECTION_STATE_DISCONNECTED = BluetoothProfile.STATE_DISCONNECTED;
  public static final int CONNECTION_STATE_CONNECTING = BluetoothProfile.STATE_CONNECTING;
  public static final int CONNECTION_STATE_CONNECTED = BluetoothProfile.STATE_CONNECTED;

  /**
   * Bond values reported to listeners are this class's own 0..2 codes, which the receiver maps
   * from the BluetoothDevice BOND_* constants.
   */
  public static final int BOND_STATE_NONE = 0;
  public static final int BOND_STATE_BONDING = 1;
  public static final int BOND_STATE_BONDED = 2;

  /**
   * Callbacks run on the thread that delivers the GATT callback or bond broadcast, and listeners
   * are called in registration order.
   */
  public interface Listener {

    void onConnected();
    void onDisconnected();

    void onServicesDiscovered(int status);

    void onCharacteristicRead(BluetoothGattCharacteristic chara, int status);
    void onCharacteristicWrite(BluetoothGattCharacteristic chara, int status);
    void onCharacteristicChanged(BluetoothGattCharacteristic chara);

    void onMtuChanged(int mtu, int status);

    void onBondStateChange(int state);

    /**
     * Receives every message passed to reportErrorLog, with location naming the step that failed.
     */
    void onErrorLogReport(String location, String errorMsg);

    /**
     * Does nothing in each callback, so callers can override only the ones they need.
     */
    class Helper implements Listener {

      @Override
      public void onConnected() {}

      @Override
      public void onDisconnected() {}

      @Override
      public void onServicesDiscovered(int status) {}

      @Override
      public void onCharacteristicRead(BluetoothGattCharacteristic chara, int status) {}

      @Override
      public void onCharacteristicWrite(BluetoothGattCharacteristic chara, int status) {}

      @Override
      public void onCharacteristicChanged(BluetoothGattCharacteristic chara) {}

      @Override
      public void onMtuChanged(int mtu, int status) {}

      @Override
      public void onBondStateChange(int state) {}

      @Override
      public void onErrorLogReport(String location, String errorMsg) {}

    }

  }

  /**
   * Calls the platform's removeBond method by reflection, and only when the device is currently
   * bonded. Any reflection or invocation exception is logged and swallowed, so callers cannot tell
   * whether the bond was removed.
   */
  public static void removeBond(BluetoothAdapter adapter, String addr) {
    BluetoothDevice device = adapter.getRemoteDevice(addr);
    if(device != null && device.getBondState() == BluetoothDevice.BOND_BONDED) {
      try {
        Method m = device.getClass().getMethod("removeBond");
        if(m != null) {
          Log.i(TAG, "Remove old bond for " + addr);
          m.invoke(device);
        }
      } catch(Exception e) {
        Log.w(TAG, "An exception occurred while removing bond information", e);
      }
    }
  }

  /**
   * Copy-on-write lets callbacks iterate the listeners while other threads register or unregister
   * them, with no lock.
   */
  private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<>();

  /**
   * Device of the latest new connection; reconnect, bond handling and OpRequestBond all act on it.
   */
  private BluetoothDevice mBluetoothDevice;

  /**
   * Null before the first connect, after an error disconnect and after close; enqueue and dequeue
   * do nothing while it is null.
   */
  private BluetoothGatt mBluetoothGatt;

  /**
   * The head element is the op whose completion callback is awaited, and later elements wait their
   * turn. Synchronizing on this object also guards mBluetoothGatt.
   */
  private final Queue<Op> mQueue = new ArrayDeque<>(10);

  /**
   * Set when a connection ends with an error status, so reconnect returns false; only connect
   * clears it.
   */
  private boolean mDoNotReconnect = false;
  /**
   * Keeps disconnect to one call per attempt: close, OpDisconnect or the disconnect callback sets
   * it, whichever runs first, and connect resets it.
   */
  private boolean mGattDisconnectedCalled = false;

  private int mConnectionState = CONNECTION_STATE_DISCONNECTED;
  private int mBondState = BOND_STATE_NONE;
  /**
   * Pin used to answer PIN pairing requests; while it is null those requests are left to the
   * system.
   */
  private String mPin = null;

  //Set while a createBond triggered by OpRequestBond is pending, to avoid calling it again
  private boolean mIsManuallyTriggerBonding = false;

  /**
   * True while a pin is shown through DisplayBlePin because setPin could not be used; the next
   * bond state change for the device removes it.
   */
  private boolean mIsPinDisplayed = false;
  /**
   * While true, connection failures are not counted in HEALTH_MONITORING; connect resets it to
   * false.
   */
  private boolean mIsHealthy = false;

  /**
   * Registered with high priority so it can answer a pairing request early; abortBroadcast then
   * stops the ordered broadcast from reaching lower-priority receivers.
   */
  private final BroadcastReceiver mBondReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.i(TAG, "mBondReceiver: " + intent.getAction());
      if(BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
        // PIN requests are answered only after a bond state broadcast has reported BONDING for the
        // current device.
        if(mBondState == BOND_STATE_BONDING) {
          //Provide coherent pin
          int type = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, -1);
          if (type == BluetoothDevice.PAIRING_VARIANT_PIN) {
            if(mPin != null && mBluetoothDevice != null) {
              boolean skipSetPin = false;
              // If setPin is unavailable or returns false, the broadcast is not aborted, so the
              // pairing request still goes on to other receivers.
              if (!isSetPinSupported()) {
                reportErrorLog("setPin", "Skip setPin as it not supported");
                skipSetPin = true;
              } else if (mBluetoothDevice.setPin(mPin.getBytes())) {
                abortBroadcast();
              } else {
                reportErrorLog("setPin", "Fail to set pin code.");
                skipSetPin = true;
              }
              if (skipSetPin) {
                /**
                 * Display pin dialog to ensure pairing continues, but this time, without abort broadcast
                 */
                mIsPinDisplayed = true;
                DisplayBlePin.display(context, mPin);
              }
            }
          } else if (type == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION) {
            Log.i(TAG, "KEY received");
          }
        }
      } else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
        int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        Log.i(TAG, "new state=" + bondState + " Bd address:" + device.getAddress());
        if (mBluetoothDevice != null) {
          Log.i(TAG, "my bd address:" + mBluetoothDevice.getAddress());
        }
        // Only broadcasts for the current device change mBondState and reach listeners; broadcasts
        // for other devices are just logged.
        if(mBluetoothDevice != null && device.getAddress().equals(mBluetoothDevice.getAddress())) {
          if(bondState == BluetoothDevice.BOND_BONDED) {
            Log.i(TAG, "Device bonded");
            mBondState = BOND_STATE_BONDED;
            // OpRequestBond still holds the queue head until the bond ends, bonded here or none
            // below.
            if(mIsManuallyTriggerBonding) {
              //Bonding requested by OpRequestBond is done: resume the queue
              mIsManuallyTriggerBonding = false;
              dequeue();
            }
          } else if(bondState == BluetoothDevice.BOND_NONE) {
            Log.i(TAG, "Device not bonded");
            mBondState = BOND_STATE_NONE;
            if(mIsManuallyTriggerBonding) {
              //Bonding requested by OpRequestBond failed or was cancelled: resume the queue
              mIsManuallyTriggerBonding = false;
              dequeue();
            }
          } else if(bondState == BluetoothDevice.BOND_BONDING) {
            Log.i(TAG, "Device is bonding");
            mBondState = BOND_STATE_BONDING;
          }
          // Any bond state change for the device, BONDING included, takes down a displayed pin.
          if(mIsPinDisplayed) {
            mIsPinDisplayed = false;
            DisplayBlePin.remove(context);
          }
          // Listeners receive the mapped value; for example, platform BOND_BONDED arrives as
          // BOND_STATE_BONDED, which is 2.
          for(Listener listener : mListeners) {
            listener.onBondStateChange(mBondState);
          }
        }
      }
    }
  };

  private final Context mContext;

  private final BluetoothAdapter mAdapter;

  /**
   * Returns false only for one manufacturer on API 28 and later. There the pin is displayed
   * instead of set, and OpRequestBond starts and cancels a discovery before createBond.
   */
  public static boolean isSetPinSupported() {
    return !"huawei".equalsIgnoreCase(Build.MANUFACTURER) || Build.VERSION.SDK_INT < Build.VERSION_CODES.P;
  }

  private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      if(newState == BluetoothProfile.STATE_CONNECTED) {
        Log.i(TAG, "Connected to GATT server.");
        mConnectionState = CONNECTION_STATE_CONNECTED;
        for(Listener listener : mListeners) {
          listener.onConnected();
        }
      } else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
        Log.i(TAG, "Disconnected from GATT server.");
        // Locked because connect, close and enqueue touch the same handle and queue from other
        // threads.
        synchronized(mQueue) {
          if(!mGattDisconnectedCalled) {
            mBluetoothGatt.disconnect();
            mGattDisconnectedCalled = true;
          }
          mConnectionState = CONNECTION_STATE_DISCONNECTED;
          // Pending ops are discarded because none of them will get a completion callback on this
          // link, and the reuse path of connect does not clear the queue.
          mQueue.clear();
          // An error status ends this handle: it is closed and nulled, so the next connect builds
          // a new one.
          if(status != BluetoothGatt.GATT_SUCCESS) {
            reportErrorLog("onConnectionStateChange", "status=" + status);
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            mDoNotReconnect = true; //Don't reconnect automatically if connection fails
            if (!mIsHealthy) {
              HEALTH_MONITORING.onConnectionFailure();
            }
            if (HEALTH_MONITORING.isNotHealthy() && mBluetoothDevice != null && mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
              //The connection keeps failing while the device is bonded: remove the bond
              reportErrorLog("connect", "Ble is not healthy remove bond for " + mBluetoothDevice.getAddress());
              removeBond(mBluetoothDevice.getAddress());
            }
          }
        }
        // Listeners are told outside the lock, after the state and queue have been updated.
        for(Listener listener : mListeners) {
          listener.onDisconnected();
        }
      }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      Log.i(TAG, "Service discovered");
      // Listeners run before dequeue, so an op a listener enqueues here waits behind any ops
      // already queued.
      for(Listener listener : mListeners) {
        listener.onServicesDiscovered(status);
      }
      dequeue();
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
      Log.i(TAG, "ReliableWriteCompleted");
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      // A failed write is reported but still advances the queue, so one failure does not stall
      // later ops.
      if(status != BluetoothGatt.GATT_SUCCESS) {
        reportErrorLog("onCharacteristicWrite", "Fail! uuid=" + characteristic.getUuid() + " status=" + status);
      } else {
        Log.i(TAG, "Characteristic written!");
      }
      for(Listener listener : mListeners) {
        listener.onCharacteristicWrite(characteristic, status);
      }
      dequeue();
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      // A failed read is reported too, and the queue still moves on.
      if(status != BluetoothGatt.GATT_SUCCESS) {
        reportErrorLog("onCharacteristicRead", "Fail! uuid=" + characteristic.getUuid() + " status=" + status);
      } else {
        Log.i(TAG, "Characteristic read!");
      }
      for(Listener listener : mListeners) {
        listener.onCharacteristicRead(characteristic, status);
      }
      dequeue();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
      Log.i(TAG, "Characteristic changed: uuid=" + characteristic.getUuid());
      for(Listener listener : mListeners) {
        listener.onCharacteristicChanged(characteristic);
      }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      if(status != BluetoothGatt.GATT_SUCCESS) {
        reportErrorLog("onDescriptorWrite", "Fail! uuid=" + descriptor.getUuid() + " status=" + status);
      } else {
        Log.i(TAG, "Descriptor written!");
      }
      dequeue();
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
      for(Listener listener : mListeners) {
        listener.onMtuChanged(mtu, status);
      }
      dequeue();
    }

  };

  /**
   * Matches pairing requests and bond state changes for every device; the receiver does the
   * filtering by device.
   */
  private static IntentFilter getBondReceiverFilter() {
    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
    filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    filter.setPriority(999); //Try to be the first to get it
    return filter;
  }

  /**
   * The application context keeps the receiver from being tied to an activity. Throws when the
   * device has no Bluetooth adapter.
   */
  public BleAdapter(Context context) {
    mContext = context.getApplicationContext();
    mAdapter = BluetoothAdapter.getDefaultAdapter();
    if(mAdapter == null) {
      throw new RuntimeException("Adapter not found");
    }
    mContext.registerReceiver(mBondReceiver, getBondReceiverFilter());
  }

  /**
   * The receiver is registered only in the constructor, so after close no bond broadcasts are
   * handled.
   */
  public void close() {
    mContext.unregisterReceiver(mBondReceiver);
    synchronized(mQueue) {
      if(mBluetoothGatt != null) {
        if(!mGattDisconnectedCalled) {
          mBluetoothGatt.disconnect();
          mGattDisconnectedCalled = true;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
      }
    }
  }

  public void registerListener(Listener listener) {
    Log.i(TAG, "Register listener. Already registered:" + mListeners.size());
    mListeners.add(listener);
  }

  public void unregisterListener(Listener listener) {
    mListeners.remove(listener);
  }

  /**
   * Reuses the last device with autoconnect true, which keeps the existing handle if one is still
   * open. Returns false after an error disconnect until connect is called again.
   */
  public boolean reconnect() {
    if (!mDoNotReconnect) {
      return connect(mBluetoothDevice, true);
    }
    return false;
  }

  /**
   * Always returns true; success or failure arrives later through onConnectionStateChange.
   */
  public boolean connect(BluetoothDevice device, boolean autoconnect) {
    mDoNotReconnect = false;
    mIsHealthy = false;
    // Locked because the GATT callback thread can close and null the handle.
    synchronized(mQueue) {
      // The existing handle is reused only when autoconnect is asked for and the address matches.
      // Every other path closes it and opens a fresh Gatt with autoConnect false.
      if(autoconnect && mBluetoothGatt != null && mBluetoothDevice != null && device.getAddress().equals(mBluetoothDevice.getAddress())) {
        Log.i(TAG, "Re-use existing Gatt handle");
        mConnectionState = CONNECTION_STATE_CONNECTING;
        mGattDisconnectedCalled = false;
        mBluetoothGatt.connect();
        return true;
      } else {
        Log.i(TAG, "Trying to create a new connection.");
        if(mBluetoothGatt != null) {
          if(!mGattDisconnectedCalled) {
            mBluetoothGatt.disconnect();
          }
          mBluetoothGatt.close();
        }
        mQueue.clear();
        mConnectionState = CONNECTION_STATE_CONNECTING;
        mBluetoothDevice = device;
        mGattDisconnectedCalled = false;
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        return true;
      }
    }
  }

  /**
   * When true, later connection failures no longer count toward bond removal, until the next
   * connect clears it.
   */
  public void setHealthyFlag(boolean isHealthy) {
    mIsHealthy = isHealthy;
  }

  public void setPin(String pin) {
    mPin = pin;
  }

  /**
   * The op completes when the receiver reports BONDED or NONE. If createBond is refused, or the
   * device is not in BOND_NONE, it finishes at once.
   */
  public void requestBond() {
    enqueue(new OpRequestBond());
  }

  public void readCharacteristic(BluetoothGattCharacteristic chara) {
    enqueue(new OpReadChar(chara));
  }

  public void writeCharacteristic(BluetoothGattCharacteristic chara) {
    enqueue(new OpWriteChar(chara));
  }

  /**
   * The descriptor value is set now, and the local notification enable is queued ahead of the
   * descriptor write, so the client listens before the peripheral is told to send.
   */
  public void enableCharacteristicNotification(BluetoothGattCharacteristic chara, boolean enable) {
    BluetoothGattDescriptor desc = chara.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
    if(desc != null) {
      if(enable) {
        desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
      } else {
        desc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
      }
      enqueue(new OpEnableNotif(chara, enable));
      enqueue(new OpWriteDesc(desc));
    }
  }

  public void requestConnectionPriority(int priority) {
    enqueue(new OpRequestConnPriority(priority));
  }

  public void discoverServices() {
    enqueue(new OpDiscoverServices());
  }

  /**
   * Returns null while there is no Gatt handle.
   */
  public List<BluetoothGattService> getServices() {
    synchronized(mQueue) {
      return mBluetoothGatt != null ? mBluetoothGatt.getServices() : null;
    }
  }

  public void requestMtu(int mtu) {
    enqueue(new OpRequestMtu(mtu));
  }

  /**
   * Skipped when already disconnected. The op finishes at once, and the disconnect callback later
   * clears the queue.
   */
  public void disconnect() {
    if(mConnectionState != CONNECTION_STATE_DISCONNECTED)
    enqueue(new OpDisconnect());
  }

  public boolean isConnected() {
    return mConnectionState == BluetoothProfile.STATE_CONNECTED;
  }

  public BluetoothDevice getBluetoothDevice() {
    return mBluetoothDevice;
  }

  public void removeBond(String address) {
    removeBond(mAdapter, address);
  }

  public boolean isPinDisplayed() {
    return mIsPinDisplayed;
  }

  /**
   * Logs the error and also passes it to every listener.
   */
  private void reportErrorLog(String where, String error) {
    Log.e(TAG, "[" + where + "]" + error);
    for(Listener l : mListeners) {
      l.onErrorLogReport(where, error);
    }
  }

  //Starts and cancels a discovery so that the system pairing dialog gets shown
  private void ensurePairingDialogIsShown() {
    mAdapter.startDiscovery();
    mAdapter.cancelDiscovery();
  }

  /**
   * With an empty queue the op runs at once and stays as head only if it waits for a callback;
   * otherwise it is appended and runs once earlier ops complete.
   */
  private void enqueue(Op op) {
    synchronized(mQueue) {
      if(mBluetoothGatt != null) {
        if(mQueue.isEmpty()) {
          if(op.handle()) {
            mQueue.add(op);
          }
        } else {
          Log.i(TAG, "Waiting Op completion: queuing 1 op / " + mQueue.size());
          mQueue.add(op);
        }
      }
    }
  }

  /**
   * Drops the finished head, then starts the following ops, discarding each one that completes at
   * once, until one is left waiting or the queue is empty. Example: with [write, enableNotif,
   * writeDesc], after the write callback enableNotif runs and is removed, then writeDesc runs and
   * stays as head.
   */
  private void dequeue() {
    synchronized(mQueue) {
      if(mBluetoothGatt != null) {
        // A head is treated as finished only if its command was issued.
        if(!mQueue.isEmpty() && mQueue.element().isCmdSent()) {
          mQueue.remove();
        }
        while(!mQueue.isEmpty()) {
          if(!mQueue.element().handle()) {
            mQueue.remove();
          } else {
            break;
          }
        }
      }
    }
  }

  /**
   * Counts connection failures in 60 s windows, with the window start fixed at the first failure.
   * Example: failures at 0 s, 20 s and 50 s give 3, so isNotHealthy is true; a failure at 70 s is
   * over 60000 ms after the start, so the count resets to 1.
   */
  private static class HealthMonitoring {

    private static final int CONNECTIONS_FAILURE_MAX = 3;
    private static final long CONNECTIONS_FAILURE_WINDOW = 60000L;

    private int connectionFailure;
    private long connectionFailureWindowStart;

    public void onConnectionFailure() {
      long current = SystemClock.elapsedRealtime();
      //Resets critical failures on new window
      if (connectionFailure == 0 || current - connectionFailureWindowStart > CONNECTIONS_FAILURE_WINDOW) {
        connectionFailure = 1;
        connectionFailureWindowStart = current;
      } else {
        connectionFailure++;
      }
    }

    public boolean isNotHealthy() {
      return connectionFailure >= CONNECTIONS_FAILURE_MAX;
    }

  }

  /**
   * An inner class, so each op uses the adapter's current Gatt handle at the moment it runs, not
   * when it was queued.
   */
  private abstract class Op {

    private boolean mCmdSend = false;

    /**
     * Marks the op as started before running it, which is the flag dequeue checks.
     */
    public final boolean handle() {
      mCmdSend = true;
      return doOp();
    }

    public final boolean isCmdSent() {
      return mCmdSend;
    }

    //returns true if the command was actually sent and shall wait for a completion; a request
    //the stack refuses gets no callback, so it returns false and the queue moves on
    protected abstract boolean doOp();
  }

  private final class OpRequestBond extends Op {
    @Override
    protected boolean doOp() {
      Log.i(TAG, "handle: OpRequestBond");
      // Skipped when a manual bond is already pending or the device is not in BOND_NONE; returning
      // false lets the queue move on.
      if (!mIsManuallyTriggerBonding && mBluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
        if (!isSetPinSupported()) {
          ensurePairingDialogIsShown();
        }
        if (mBluetoothDevice.createBond()) {
          mIsManuallyTriggerBonding = true;
          return true;
        }
      }
      return false;
    }
  }

  private final class OpEnableNotif extends Op {

    private final BluetoothGattCharacteristic mChar;
    private final boolean mEnable;

    public OpEnableNotif(BluetoothGattCharacteristic ch, boolean enable) {
      mChar = ch;
      mEnable = enable;
    }

    @Override
    protected boolean doOp() {
      Log.i(TAG, "handle: OpEnableNotif");
      // Registers locally only and gets no callback, so the op finishes at once.
      mBluetoothGatt.setCharacteristicNotification(mChar, mEnable);
      return false;
    }
  }

  private final class OpReadChar extends Op {

    private final BluetoothGattCharacteristic mChar;

    public OpReadChar(BluetoothGattCharacteristic ch) {
      mChar = ch;
    }

    @Override
    protected boolean doOp() {
      Log.i(TAG, "handle: OpReadChar " + mChar.getUuid());
      return mBluetoothGatt.readCharacteristic(mChar);
    }
  }

  private final class OpWriteChar extends Op {

    private final BluetoothGattCharacteristic mChar;

    public OpWriteChar(BluetoothGattCharacteristic ch) {
      mChar = ch;
    }

    @Override
    protected boolean doOp() {
      Log.i(TAG, "handle: OpWriteChar " + mChar.getUuid());
      return mBluetoothGatt.writeCharacteristic(mChar);
    }
  }

  private final class OpWriteDesc extends Op {

    private final BluetoothGattDescriptor mDesc;

    public OpWriteDesc(BluetoothGattDescriptor de) {
      mDesc = de;
    }

    @Override
    protected boolean doOp() {
      Log.i(TAG, "handle: OpWriteDesc");
      return mBluetoothGatt.writeDescriptor(mDesc);
    }
  }

  private final class OpDiscoverServices extends Op {

    @Override
    protected boolean doOp() {
      Log.i(TAG, "handle: OpDiscoverServices");
      return mBluetoothGatt.discoverServices();
    }
  }

  private final class OpDisconnect extends Op {
    @Override
    protected boolean doOp() {
      Log.i(TAG, "handle: OpDisconnect");
      if(!mGattDisconnectedCalled) {
        mBluetoothGatt.disconnect();
        mGattDisconnectedCalled = true;
      }
      // Finishes at once; the disconnect callback that follows clears the queue.
      return false;
    }
  }

  private final class OpRequestMtu extends Op {

    public final int mMtu;

    public OpRequestMtu(int mtu) {
      mMtu = mtu;
    }

    @Override
    protected boolean doOp() {
      Log.i(TAG, "handle: OpRequestMtu");
      return mBluetoothGatt.requestMtu(mMtu);
    }

  }

  private final class OpRequestConnPriority extends Op {

    public final int mPriority;

    public OpRequestConnPriority(int prio) {
      mPriority = prio;
    }

    @Override
    protected boolean doOp() {
      Log.i(TAG, "handle: OpRequestConnPriority");
      // The result is ignored and no completion callback is awaited, so the queue moves on at
      // once.
      mBluetoothGatt.requestConnectionPriority(mPriority);
      return false;
    }

  }

}
