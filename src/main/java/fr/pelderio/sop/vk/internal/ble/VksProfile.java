/*
 * Drives a virtual-key BLE service on a connected vehicle. It binds five GATT characteristics,
 * uploads signed tokens in MTU-sized chunks, reassembles token responses, and sends authenticated
 * commands while it waits for their responses. Public methods and BleAdapter callbacks do not
 * change state themselves; they post messages to a Handler on the given Looper, so every state
 * change runs in handleMessage on that one thread. Two independent state machines share the
 * instance: a general one for the command channel and a token one for transfers, and both token
 * directions use the same ByteBuffer. newInstance finds the characteristics, registers the
 * listener and queues the first notification, MTU and hello or provisioning steps.
 */
package fr.pelderio.sop.vk.internal.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import fr.pelderio.sop.vk.VirtualKey;
import fr.pelderio.sop.vk.internal.Jwt;
import fr.pelderio.sop.vk.internal.VirtualKeyInternalCommand;
import fr.pelderio.sop.vk.internal.VirtualKeySession;
import fr.pelderio.sop.vk.internal.kamereon.VkLog;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Represents the profile for VKS service.
 */
public class VksProfile extends Profile implements BleAdapter.Listener {

    private static final String TAG = "VksProfile";

    /**
     * Both values are in milliseconds: a command response is awaited 10 s, and a blocked token
     * upload or refresh is retried every 10 s.
     */
    private static final long WAIT_RESPONSE_TIMEOUT = 10000;
    private static final long WAIT_TRY_AGAIN_TIMEOUT = 10000;
    /**
     * Requested ATT MTU; once granted, MSG_MTU_CHANGED_EVT turns it into a 60-byte packet size (63
     * minus the 3-byte ATT header).
     */
    private static final int PREFERRED_MTU_SIZE = 63;
    /**
     * Number of response packets received before another ready-to-receive write; with 1, every
     * non-final packet is acknowledged.
     */
    private static final byte ACK_COUNTER_RECEIVE = 1;
    private static final long PERIODIC_PING_TIMEOUT = 300000; // 5 min

    /**
     * Message codes handled by handleMessage; each names either a step the handler posts to itself
     * or an event forwarded from a BleAdapter callback.
     */
    private static final int MSG_DISCONNECTED_EVT = 100;
    private static final int MSG_MTU_CHANGED_EVT = 102;
    private static final int MSG_ENABLE_NOTIFICATION_PROVISIONING = 200;
    private static final int MSG_ENABLE_NOTIFICATION_COMMAND = 201;
    private static final int MSG_START_UPLOAD_TOKEN = 202;
    private static final int MSG_SEND_TOKEN_PACKET = 203;
    private static final int MSG_SEND_TOKEN_PACKET_ACK = 204;
    private static final int MSG_TOKEN_RESP_HEADER_EVT = 205;
    private static final int MSG_TOKEN_RESP_PACKET_EVT = 206;
    private static final int MSG_TOKEN_RESP_COMPLETED_EVT = 207;
    private static final int MSG_SEND_COMMAND = 208;
    private static final int MSG_RECEIVE_RESPONSE_EVT = 209;
    private static final int MSG_RECEIVE_RESPONSE_TIMEOUT_EVT = 210;
    private static final int MSG_PROV_TRY_AGAIN = 211;
    private static final int MSG_REFRESH_TOKEN = 212;
    private static final int MSG_SEND_PROV_COMMAND = 213;
    private static final int MSG_SEND_PROV_COMMAND_TIMEOUT = 214;
    private static final int MSG_RECEIVE_PROV_STATUS = 215;
    private static final int MSG_SEND_PERIODIC_PING = 216;

    /**
     * States of the command channel: commands are only written in READY, and WAITING_RESPONSE
     * holds until a final response or the timeout.
     */
    private static final int STATE_GENERAL_NON_PROVISIONED = 0;
    private static final int STATE_GENERAL_READY = 1;
    private static final int STATE_GENERAL_WAITING_RESPONSE = 2;

    /**
     * States of the token channel, independent of the general state; uploads, provisioning
     * commands and refreshes only start from READY.
     */
    private static final int STATE_TOKEN_READY = 0;
    private static final int STATE_TOKEN_SENDING = 1;
    private static final int STATE_TOKEN_RECEIVING = 2;
    private static final int STATE_TOKEN_WAITING_RESPONSE = 3;

    /**
     * True when the pending HELLO comes from the periodic ping, so its response skips
     * onChannelBuilt.
     */
    private boolean mIsHelloPing;
    /**
     * Section sizes of the token response, saved from its header and passed on once the body is
     * complete.
     */
    private int mHeaderSize;
    private int mPayloadSize;
    private int mSigSize;

    /**
     * Callbacks raised from handleMessage, so they run on the profile's Looper thread.
     */
    public interface Listener {
        public void onProvisioning(VirtualKeySession vkSession, boolean isProvisioning);
        public void onChannelBuilt();
        public void onCmdFailed();
        public void onCmdRun(VirtualKeyInternalCommand vkCmd);
        public void onEnterStartArea();
        public void onExitStartArea();
        public void onMessageReceivedForCloud(String token);
        public void onMessageReceivedForProv(String token);
        void onVirtualKeyRefresh(VirtualKeySession newVirtualKeySession);
    }

    private final Listener mListener;
    private final Handler mHandler;
    private final BleAdapter mAdapter;

    private BluetoothGattCharacteristic mTokenCtrlChar;
    private BluetoothGattCharacteristic mTokenDataChar;
    private BluetoothGattCharacteristic mTokenRespChar;
    private BluetoothGattCharacteristic mCommandChar;
    private BluetoothGattCharacteristic mResponseChar;
    /**
     * A command deferred while the channel is not ready, stored as opcode and params (null when
     * none); only one is kept, so a later deferral replaces an earlier one.
     */
    private Pair<Integer, Object> mPendingCommand = null;
    private byte mPendingProvCommand = 0;
    /**
     * Set by a try-again notification so that the next MSG_START_UPLOAD_TOKEN without a token
     * resends mToken instead of being re-posted.
     */
    private boolean mTryAgainWithCurrentToken = false;
    private VirtualKeySession mVirtualKeySession;
    private int mStateGeneral;
    private int mStateToken;
    /**
     * Tag of the token being sent (from arg1) or received (from the response header); it selects
     * what follows the last acknowledged packet or the completed response.
     */
    private int mTokenTag;
    /**
     * Token being uploaded; cleared after its last packet is acknowledged, so a retry that arrives
     * after that finds null and stops.
     */
    private Jwt mToken;
    /**
     * Shared by upload and download: filled then flipped for sending, limited to the announced
     * size for receiving; it holds at most TOKEN_MAX_SIZE bytes.
     */
    private ByteBuffer mBuffer = ByteBuffer.allocate(VirtualKey.TOKEN_MAX_SIZE).order(ByteOrder.LITTLE_ENDIAN);

    /**
     * Default payload per packet: the 23-byte minimum ATT MTU less its 3-byte header, used until
     * an MTU change is reported.
     */
    private int mPacketSize = 20;
    /**
     * Packets still to receive before the next ready-to-receive write.
     */
    private byte mAckCounterReceive = 0;

    /**
     * Returns null, after logging and reporting, when any of the five VKS characteristics is
     * absent; otherwise registers with the adapter and queues the first steps. A provisioned
     * session on a bonded device goes straight to READY with a HELLO command; otherwise
     * provisioning starts by uploading the key's JWT and, if the car's Bluetooth address changed,
     * the bond with the old address is removed.
     */
    public static VksProfile newInstance(BleAdapter adapter, VirtualKeySession vkSession,
                                         BluetoothGattService service, Looper looper,
                                         Listener listener) {
        boolean missing = false;

        VksProfile vksProfile = new VksProfile(adapter, listener, looper);
        // Characteristics are matched by UUID, and a later one with the same UUID replaces an
        // earlier one; unknown UUIDs are only logged.
        for (BluetoothGattCharacteristic char_ : service.getCharacteristics()) {
            if (VksGattService.UUID_CHAR_TOKEN_CTRL.equals(char_.getUuid())) {
                vksProfile.mTokenCtrlChar = char_;
                vksProfile.mTokenCtrlChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            } else if (VksGattService.UUID_CHAR_TOKEN_DATA.equals(char_.getUuid())) {
                vksProfile.mTokenDataChar = char_;
                vksProfile.mTokenDataChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            } else if (VksGattService.UUID_CHAR_TOKEN_RESP.equals(char_.getUuid())) {
                vksProfile.mTokenRespChar = char_;
            } else if (VksGattService.UUID_CHAR_COMMAND.equals(char_.getUuid())) {
                vksProfile.mCommandChar = char_;
            } else if (VksGattService.UUID_CHAR_RESPONSE.equals(char_.getUuid())) {
                vksProfile.mResponseChar = char_;
            } else {
                Log.i(TAG, "Skip characteristic: " + char_.getUuid());
            }
        }

        if (vksProfile.mTokenCtrlChar == null) {
            Log.e(TAG, "Missing characteristic: TokenCtrl");
            missing = true;
        }

        if (vksProfile.mTokenDataChar == null) {
            Log.e(TAG, "Missing characteristic: TokenData");
            missing = true;
        }

        if (vksProfile.mTokenRespChar == null) {
            Log.e(TAG, "Missing characteristic: TokenResp");
            missing = true;
        }

        if (vksProfile.mCommandChar == null) {
            Log.e(TAG, "Missing characteristic: Command");
            missing = true;
        }

        if (vksProfile.mResponseChar == null) {
            Log.e(TAG, "Missing characteristic: Response");
            missing = true;
        }

        // Only a complete profile is registered; an incomplete one is returned as null with no
        // message posted and no listener registered.
        if (missing) {
            Log.e(TAG, "Missing at least on characteristic: cannot create VKS service!");
            VkLog.createLog().setVirtualKey(vkSession.getVirtualKey()).setType("SpSecurity")
                    .addParam("msg", "missing characteristic").send();
        } else {
            adapter.registerListener(vksProfile);
            vksProfile.mVirtualKeySession = vkSession;
            vksProfile.mStateToken = STATE_TOKEN_READY;

            // Both conditions are required: a provisioned session whose device is not bonded goes
            // through provisioning again, which also clears its provision flag.
            if (vkSession.isProvisioned() && (adapter.getBluetoothDevice().getBondState() == BluetoothDevice.BOND_BONDED)){
                vksProfile.mStateGeneral = STATE_GENERAL_READY;
                // Queued ahead of the HELLO, so the subscriptions and MTU request are issued
                // before the command write; the handler runs messages in posting order.
                vksProfile.mHandler.sendEmptyMessage(MSG_ENABLE_NOTIFICATION_PROVISIONING);
                vksProfile.mHandler.sendEmptyMessage(MSG_ENABLE_NOTIFICATION_COMMAND);
                // This HELLO opens the channel, so its response raises onChannelBuilt.
                vksProfile.mIsHelloPing = false;
                vksProfile.mHandler.sendMessage(
                        vksProfile.mHandler.obtainMessage(MSG_SEND_COMMAND, VksGattService.BLE_VKS_COMMAND_HELLO, 0));
            } else {
                VkLog.createLog().setVirtualKey(vkSession.getVirtualKey()).setType("SpProv").
                        addParam("step", "start").send();
                vksProfile.mStateGeneral = STATE_GENERAL_NON_PROVISIONED;
                vksProfile.mVirtualKeySession.setProvisionFlag(false);
                vksProfile.mListener.onProvisioning(vkSession, true);
                vksProfile.mHandler.sendEmptyMessage(MSG_ENABLE_NOTIFICATION_PROVISIONING);
                vksProfile.mHandler.sendEmptyMessage(MSG_ENABLE_NOTIFICATION_COMMAND);
                // Without a token nothing is uploaded here, and commands stay deferred while the
                // general state is NON_PROVISIONED.
                if (vkSession.getVirtualKey().getToken() != null) {
                        vksProfile.mHandler.sendMessage(vksProfile.mHandler.obtainMessage(MSG_START_UPLOAD_TOKEN,
                            VksGattService.BLE_VKS_TOKEN_CTRL_TAG_PROV_JWT, 0, vkSession.getVirtualKey().getToken()));
                }

                // isBtAddress and setBtAddress keep the session tied to one car address; when
                // setBtAddress returns a previous address, that bond is removed and the change is
                // reported.
                String newBt = adapter.getBluetoothDevice().getAddress();
                if (!vkSession.isBtAddress(adapter.getBluetoothDevice().getAddress())) {
                    String oldBt = vkSession.setBtAddress(newBt);
                    if (oldBt != null) {
                        adapter.removeBond(oldBt);

                        VkLog.createLog().setVirtualKey(vkSession.getVirtualKey()).setType("SpSecurity")
                                .addParam("msg", "new BT address for this car")
                                .addParam("oldBt", oldBt)
                                .addParam("newBt", newBt).send();

                    }
                }
            }
        }

        return missing ? null : vksProfile;
    }

    /**
     * Builds a profile with its handler only; the characteristics stay null, so newInstance is
     * needed to get a usable one.
     */
    public VksProfile(BleAdapter adapter, Listener listener, Looper looper) {
        mAdapter = adapter;
        mListener = listener;
        mHandler = new VksHandler(this, looper);
    }

    /**
     * Stops adapter callbacks first, then posts the disconnect step, which cancels the response
     * timeout and the periodic ping.
     */
    @Override
    public void close() {
        mAdapter.unregisterListener(this);
        handleDisconnect();
    }

    public void sendProvisioningCommand(byte command){
        throw new RuntimeException("sendProvisioningCommand ONLY AVAILABLE for build with PROVISIONING_MODE set to true");
    }

    public void sendSecureCommand(VirtualKeyInternalCommand cmd) {
        sendSecureCommand(cmd, null);
    }

    /**
     * Rejects params longer than BLE_VKS_COMMAND_SIZE_PARAMS before posting; the opcode travels in
     * arg1 and the params as obj, and MSG_SEND_COMMAND either writes the command or defers it.
     */
    public void sendSecureCommand(VirtualKeyInternalCommand cmd, byte[] params) {
        if ((params != null) && (params.length > VksGattService.BLE_VKS_COMMAND_SIZE_PARAMS)) throw  new IllegalArgumentException("param size is too large: max allowed size is 7 bytes");
        byte opcode = VksGattService.vkCmdToCmdOpcode(cmd);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SEND_COMMAND, opcode, 0, params));
    }

    /**
     * The token tag decides what follows the upload: a messenger token returns the token state to
     * READY after its last packet, while a PROV_JWT upload then waits for a response.
     */
    public void forwardMessageFromCloud(String token) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_START_UPLOAD_TOKEN, VksGattService.BLE_VKS_TOKEN_CTRL_TAG_MESSENGER_JWT, 0, token));
    }

    /**
     * Same upload path with the BLM provisioning tag; as with every tag other than PROV_JWT, the
     * token state returns to READY after the last packet.
     */
    public void sendCarProvisioningToken(String token) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_START_UPLOAD_TOKEN, VksGattService.BLE_VKS_TOKEN_CTRL_TAG_BLM_PROV_JWT, 0, token));
    }

    /**
     * Any refresh still queued, including a delayed retry, is removed first, so only the newest
     * session is applied.
     */
    public void refreshToken(VirtualKeySession newVirtualKeySession) {
        mHandler.removeMessages(MSG_REFRESH_TOKEN);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_REFRESH_TOKEN, newVirtualKeySession));
    }

    /**
     * Runs every state change on the handler's thread and is reached only through VksHandler.
     */
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_DISCONNECTED_EVT:
                Log.i(TAG, "MSG_DISCONNECTED_EVT");
                // Cancels the response timeout and the ping; the general and token states are left
                // as they are.
                mHandler.removeMessages(MSG_RECEIVE_RESPONSE_TIMEOUT_EVT);
                mHandler.removeMessages(MSG_SEND_PERIODIC_PING);
                break;
            case MSG_MTU_CHANGED_EVT:
                Log.i(TAG, "MSG_MTU_CHANGED_EVT");
                // ATT header: 3 bytes
                mPacketSize = msg.arg1 - 3;
                break;
            case MSG_ENABLE_NOTIFICATION_PROVISIONING:
                Log.i(TAG, "MSG_ENABLE_NOTIFICATION_PROVISIONING");
                mAdapter.enableCharacteristicNotification(mTokenCtrlChar, true);
                mAdapter.enableCharacteristicNotification(mTokenRespChar, true);
                // The granted MTU comes back later through onMtuChanged as MSG_MTU_CHANGED_EVT.
                mAdapter.requestMtu(PREFERRED_MTU_SIZE);
                break;
            case MSG_ENABLE_NOTIFICATION_COMMAND:
                Log.i(TAG, "MSG_ENABLE_NOTIFICATION_COMMAND");
                mAdapter.enableCharacteristicNotification(mResponseChar, true);
                break;
            case MSG_START_UPLOAD_TOKEN:
                Log.i(TAG, "MSG_START_UPLOAD_TOKEN");
                // ^ binds tighter than &&, so this reads READY && (hasToken XOR retry). A new
                // token starts only when no retry is pending, and a retry (null obj) only when
                // mTryAgainWithCurrentToken is set; anything else, including a busy token channel,
                // is posted again after 10 s with the same tag and token.
                if ((mStateToken == STATE_TOKEN_READY) && (msg.obj != null) ^ mTryAgainWithCurrentToken) {
                    if (msg.obj != null) {
                        mToken = Jwt.decode((String) msg.obj);
                        mTokenTag = msg.arg1;
                    } else {
                        mTryAgainWithCurrentToken = false;
                    }

                    // A null mToken means decoding failed, or a retry came after the previous
                    // upload had finished and cleared it.
                    if (mToken == null) {
                        Log.i(TAG, "Try to resend a token already sent ? Or error while decoding");
                        break;
                    }

                    mStateToken = STATE_TOKEN_SENDING;
                    // The whole token is serialized into mBuffer, then flipped so that reads start
                    // at position 0 with the limit at its length; the packets are taken from it.
                    mBuffer.clear();

                    VksGattService.putToken(mBuffer, mToken);
                    mBuffer.flip();

                    // Only the start-of-upload control is written here; the first data packet
                    // waits for the peer's ready-to-receive notification, which posts
                    // MSG_SEND_TOKEN_PACKET.
                    mTokenCtrlChar.setValue(VksGattService.getTokenCtrlValueForStartUpload((byte) 0, (byte) mTokenTag, mToken));
                    mAdapter.writeCharacteristic(mTokenCtrlChar);
                } else {
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_START_UPLOAD_TOKEN, msg.arg1, 0, msg.obj), WAIT_TRY_AGAIN_TIMEOUT);
                }
                break;
            case MSG_SEND_TOKEN_PACKET:
                Log.i(TAG, "MSG_SEND_TOKEN_PACKET");
                if (mStateToken == STATE_TOKEN_SENDING) {
                    byte[] buffer = null;
                    // Each packet holds min(mPacketSize, remaining) bytes: a 150-byte token at 60
                    // bytes per packet goes out as 60, 60 and 30.
                    if (mPacketSize > mBuffer.remaining()) {
                        buffer = new byte[mBuffer.remaining()];
                    } else {
                        buffer = new byte[mPacketSize];
                    }
                    mBuffer.get(buffer);
                    mTokenDataChar.setValue(buffer);
                    mAdapter.writeCharacteristic(mTokenDataChar);
                }
                break;
            case MSG_SEND_TOKEN_PACKET_ACK:
                Log.i(TAG, "MSG_SEND_TOKEN_PACKET_ACK");
                // Reached on each TokenData write completion, and the next packet is sent only
                // then, so at most one packet write is outstanding.
                if (mStateToken == STATE_TOKEN_SENDING) {
                    if (mBuffer.remaining() > 0) {
                        mHandler.sendEmptyMessage(MSG_SEND_TOKEN_PACKET);
                    } else {
                        Log.i(TAG, "Last packet has been acknowledged");
                        mToken = null;
                        // Only a PROV_JWT upload expects a token response; the other tags free the
                        // token channel at once.
                        if (mTokenTag == VksGattService.BLE_VKS_TOKEN_CTRL_TAG_PROV_JWT){
                            mStateToken = STATE_TOKEN_WAITING_RESPONSE;
                        }else{
                            mStateToken = STATE_TOKEN_READY;
                        }
                    }
                }
                break;
            case MSG_TOKEN_RESP_HEADER_EVT:
                Log.i(TAG, "MSG_TOKEN_RESP_HEADER_EVT");
                // Response headers are accepted while waiting after a PROV_JWT upload and also
                // when idle, so a response can begin without a preceding upload.
                if (mStateToken == STATE_TOKEN_WAITING_RESPONSE || mStateToken == STATE_TOKEN_READY) {
                    byte[] header = (byte[]) msg.obj;

                    // Shorter headers are ignored and the state is left unchanged.
                    if (header.length >= VksGattService.BLE_VKS_TOKEN_CTRL_SIZE) {
                        // byte 2 = TAG
                        // 2 bytes = Header Length
                        // 2 bytes = Payload Length
                        // 2 bytes = Signature Length
                        int headerSize = BleUtils.decode16bit(header, VksGattService.BLE_VKS_TOKEN_CTRL_OFFSET_HEADER_SIZE);
                        int payloadSize = BleUtils.decode16bit(header, VksGattService.BLE_VKS_TOKEN_CTRL_OFFSET_PAYLOAD_SIZE);
                        int sigSize = BleUtils.decode16bit(header, VksGattService.BLE_VKS_TOKEN_CTRL_OFFSET_SIG_SIZE);
                        int totalSize = headerSize + payloadSize + sigSize;
                        // The three sizes are summed into the expected body length, and a header
                        // whose total exceeds the buffer capacity is dropped without a state
                        // change. Example: 20 + 100 + 256 = 376 bytes is accepted only if
                        // TOKEN_MAX_SIZE is at least 376.
                        if (headerSize < 0 || payloadSize < 0 || sigSize < 0
                                || totalSize > mBuffer.capacity()) {
                            Log.e(TAG, "Token response too large: " + totalSize);
                            break;
                        }
                        // clear then limit makes remaining() equal totalSize, so completion is
                        // detected exactly when the announced body has been filled.
                        mBuffer.clear().limit(totalSize);
                        mHeaderSize = headerSize;
                        mPayloadSize = payloadSize;
                        mSigSize = sigSize;
                        mTokenTag = header[VksGattService.BLE_VKS_TOKEN_CTRL_OFFSET_TAG];
                        mStateToken = STATE_TOKEN_RECEIVING;
                        mAckCounterReceive = ACK_COUNTER_RECEIVE;
                        // Tells the peer to send the next ACK_COUNTER_RECEIVE packets.
                        mTokenCtrlChar.setValue(VksGattService.getTokenCtrlValueForReadyToReceive(ACK_COUNTER_RECEIVE));
                        mAdapter.writeCharacteristic(mTokenCtrlChar);
                    }
                }
                break;
            case MSG_TOKEN_RESP_PACKET_EVT:
                Log.i(TAG, "MSG_TOKEN_RESP_PACKET_EVT");
                if (mStateToken == STATE_TOKEN_RECEIVING) {
                    byte[] buffer = (byte[]) msg.obj;
                    // A packet larger than the bytes still expected is dropped whole and is not
                    // acknowledged.
                    if (buffer.length <= mBuffer.remaining()) {
                        mBuffer.put(buffer);
                        // Completion is posted as a separate message, and the final packet gets no
                        // ready-to-receive write.
                        if (mBuffer.remaining() == 0) {
                            mHandler.sendEmptyMessage(MSG_TOKEN_RESP_COMPLETED_EVT);
                        } else {
                            // With ACK_COUNTER_RECEIVE at 1 the counter reaches 0 after every
                            // packet, so each non-final packet is followed by a ready-to-receive
                            // write.
                            mAckCounterReceive--;
                            if (mAckCounterReceive == 0) {
                                mAckCounterReceive = ACK_COUNTER_RECEIVE;
                                mTokenCtrlChar.setValue(VksGattService.getTokenCtrlValueForReadyToReceive(ACK_COUNTER_RECEIVE));
                                mAdapter.writeCharacteristic(mTokenCtrlChar);
                            }
                        }
                    }
                }
                break;
            case MSG_TOKEN_RESP_COMPLETED_EVT:
                Log.i(TAG, "MSG_TOKEN_RESP_COMPLETED_EVT");
                // The token channel is freed first, whatever the tag and outcome.
                mStateToken = STATE_TOKEN_READY;
                switch (mTokenTag) {
                    case VksGattService.BLE_VKS_TOKEN_CTRL_TAG_PROV_RSAOAEP:
                        // A verified provisioning response moves the command channel to READY,
                        // gives the session PIN to the adapter for bonding and sends HELLO, whose
                        // response sets the provision flag. A failed check leaves the general
                        // state unchanged.
                        if (mVirtualKeySession.processResponseToken(mBuffer.array(), mHeaderSize, mPayloadSize, mSigSize)) {
                            mStateGeneral = STATE_GENERAL_READY;
                            mAdapter.setPin(mVirtualKeySession.getPin());
                            mAdapter.requestBond();
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_SEND_COMMAND, VksGattService.BLE_VKS_COMMAND_HELLO, 0));
                            VkLog.createLog().setVirtualKey(mVirtualKeySession.getVirtualKey())
                                    .setType("SpProv")
                                    .addParam("step", mVirtualKeySession.isProvisioned() ? "refreshDone" : "bonding")
                                    .send();
                        }else{
                            VkLog.createLog().setVirtualKey(mVirtualKeySession.getVirtualKey()).setType("SpSecurity")
                                    .addParam("msg", "Fail authenticate rsp token").send();
                        }
                        break;
                    case VksGattService.BLE_VKS_TOKEN_CTRL_TAG_MESSENGER_JWT:
                        // The three sections are rebuilt into an encoded JWT string from the bytes
                        // at the start of the buffer array.
                        mListener.onMessageReceivedForCloud(Jwt.create(mBuffer.array(), mHeaderSize, mPayloadSize, mSigSize).encode());
                        break;
                    default:
                        Log.i(TAG, "Unsupported Token tag:" + mTokenTag);
                }
                // Resets position and limit to capacity for the next transfer.
                mBuffer.clear();
                break;
            case MSG_SEND_COMMAND:
                Log.i(TAG, "MSG_SEND_COMMAND");
                // Only one command is in flight. In any other state the opcode and params are
                // stored as the single pending command, to run once a response or the timeout
                // frees the channel.
                if (mStateGeneral == STATE_GENERAL_READY) {
                    byte[] command;
                    if (msg.obj != null) {
                        // obj is the params array from sendSecureCommand; internal HELLO messages
                        // carry none.
                        command = mVirtualKeySession.generateCmd((byte) msg.arg1, (byte[]) msg.obj);
                    } else {
                        command = mVirtualKeySession.generateCmd((byte) msg.arg1);
                    }
                    mStateGeneral = STATE_GENERAL_WAITING_RESPONSE;
                    mCommandChar.setValue(command);
                    mAdapter.writeCharacteristic(mCommandChar);
                    // Every command starts a 10 s response timeout and pushes the periodic ping
                    // back to 5 min after this command, so an active channel is not pinged.
                    mHandler.sendEmptyMessageDelayed(MSG_RECEIVE_RESPONSE_TIMEOUT_EVT, WAIT_RESPONSE_TIMEOUT);
                    mHandler.removeMessages(MSG_SEND_PERIODIC_PING);
                    mHandler.sendEmptyMessageDelayed(MSG_SEND_PERIODIC_PING, PERIODIC_PING_TIMEOUT);
                } else {
                    Log.i(TAG, "Cannot run command, let's deffer it");
                    mPendingCommand = new Pair<>(msg.arg1, msg.obj);
                }
                break;
            case MSG_RECEIVE_RESPONSE_EVT:
                Log.i(TAG, "MSG_RECEIVE_RESPONSE_EVT");
                // Responses are ignored while NON_PROVISIONED; in READY they are still
                // authenticated and dispatched but change no state.
                if (mStateGeneral != STATE_GENERAL_NON_PROVISIONED) {
                    boolean respExpected = false;
                    byte[] value = (byte[]) msg.obj;
                    if (!mVirtualKeySession.authenticateRsp(value)) {
                        respExpected = false;
                        Log.e(TAG, "Message has not been authenticated :-(");
                        VkLog.createLog().setVirtualKey(mVirtualKeySession.getVirtualKey()).setType("SpSecurity")
                                .addParam("msg", "Fail authenticate rsp").send();
                    } else {
                        // In an authenticated response, this byte carries the answered command or
                        // an async event.
                        byte cmdError = value[VksGattService.BLE_VKS_RESPONSE_OFFSET_CMD];
                        switch (cmdError) {
                            case VksGattService.BLE_VKS_RESPONSE_ASYNC_ENTER_START_AREA:
                                // start area events keep waiting for the command response
                                mListener.onEnterStartArea();
                                respExpected = true;
                                break;
                            case VksGattService.BLE_VKS_RESPONSE_ASYNC_EXIT_START_AREA:
                                // Same as entering: the command wait continues.
                                mListener.onExitStartArea();
                                respExpected = true;
                                break;
                            case VksGattService.BLE_VKS_RESPONSE_FAIL:
                                // A failure response ends the wait like any other final response.
                                mListener.onCmdFailed();
                                VkLog.createLog().setVirtualKey(mVirtualKeySession.getVirtualKey()).setType("SpCmdFail").send();
                                break;
                            case VksGattService.BLE_VKS_RESPONSE_UNLOCK:
                            case VksGattService.BLE_VKS_RESPONSE_LOCK:
                            case VksGattService.BLE_VKS_RESPONSE_LIGHT:
                            case VksGattService.BLE_VKS_RESPONSE_TRUNK:
                            case VksGattService.BLE_VKS_RESPONSE_UNLOCK_NODRIVE:
                            case VksGattService.BLE_VKS_RESPONSE_ENABLE_DRIVE:
                            case VksGattService.BLE_VKS_RESPONSE_CLOSE_RENTAL: {
                                // Maps the response opcode back to the command value for the
                                // listener and the log.
                                VirtualKeyInternalCommand cmd = VksGattService.rspOpcodeToVkCmd(cmdError);
                                mListener.onCmdRun(cmd);
                                VkLog.createLog().setVirtualKey(mVirtualKeySession.getVirtualKey())
                                        .setType("SpCmdRsp")
                                        .addParam("cmd", cmd.toString())
                                        .send();
                                break;
                            }
                            case VksGattService.BLE_VKS_RESPONSE_HELLO:
                                // A HELLO response marks the link healthy; the first one after
                                // provisioning also sets the provision flag and reports the end of
                                // provisioning.
                                mAdapter.setHealthyFlag(true);
                                if (!mVirtualKeySession.isProvisioned()){
                                    mVirtualKeySession.setProvisionFlag(true);
                                    mListener.onProvisioning(mVirtualKeySession, false);
                                    VkLog.createLog().setVirtualKey(mVirtualKeySession.getVirtualKey())
                                            .setType("SpProv")
                                            .addParam("step", "end")
                                            .send();
                                }
                                // Periodic-ping hellos skip the channel-built callback;
                                // mIsHelloPing is set before each ping and cleared only in
                                // newInstance.
                                if (!mIsHelloPing){
                                    mListener.onChannelBuilt();
                                    VkLog.createLog().setVirtualKey(mVirtualKeySession.getVirtualKey())
                                            .setType("vkMgr")
                                            .addParam("evt", "onChannelBuilt")
                                            .send();
                                }
                                break;
                            case VksGattService.BLE_VKS_RESPONSE_BYE:
                                respExpected = false;
                                break;
                            default:
                                Log.w(TAG, "Unknown Response: " + cmdError);
                                VkLog.createLog().setVirtualKey(mVirtualKeySession.getVirtualKey()).setType("SpCmdError")
                                        .addParam("cmd", cmdError).send();
                                break;
                        }
                    }

                    // A response that ends the wait frees the channel and runs the stored pending
                    // command, as the response timeout does. Unauthenticated responses also end
                    // the wait.
                    if ((mStateGeneral == STATE_GENERAL_WAITING_RESPONSE) && !respExpected) {
                        mStateGeneral = STATE_GENERAL_READY;
                        mHandler.removeMessages(MSG_RECEIVE_RESPONSE_TIMEOUT_EVT);
                        if (mPendingCommand != null) {
                            Log.i(TAG, "Run pending command");
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_SEND_COMMAND, mPendingCommand.first, 0, mPendingCommand.second));
                            mPendingCommand = null;
                        }
                    }
                }
                break;
            case MSG_RECEIVE_RESPONSE_TIMEOUT_EVT:
                Log.i(TAG, "MSG_RECEIVE_RESPONSE_TIMEOUT_EVT");
                if (mStateGeneral == STATE_GENERAL_WAITING_RESPONSE) {
                    // While the adapter shows the PIN, the wait is extended by another 10 s
                    // instead of failing, and this repeats for as long as the PIN stays displayed.
                    if (mAdapter.isPinDisplayed()) {
                        mHandler.sendEmptyMessageDelayed(MSG_RECEIVE_RESPONSE_TIMEOUT_EVT, WAIT_RESPONSE_TIMEOUT);
                    } else {
                        mListener.onCmdFailed();
                        // On timeout the state returns to READY and the stored pending command
                        // runs, as after a response.
                        mStateGeneral = STATE_GENERAL_READY;
                        VkLog.createLog().setVirtualKey(mVirtualKeySession.getVirtualKey()).setType("SpError")
                                .addParam("msg", "RESPONSE_TIMEOUT").send();
                        // The deferred command is posted again, and it is written now that the
                        // state is READY.
                        if (mPendingCommand != null) {
                            Log.i(TAG, "Run pending command");
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_SEND_COMMAND, mPendingCommand.first, 0, mPendingCommand.second));
                            mPendingCommand = null;
                        }
                    }
                }
                break;
            case MSG_PROV_TRY_AGAIN:
                Log.i(TAG, "MSG_PROV_TRY_AGAIN");
                // Only an upload in progress is restarted: the token state returns to READY, and
                // an empty MSG_START_UPLOAD_TOKEN, posted 10 s later, resends mToken from its
                // start.
                if (mStateToken == STATE_TOKEN_SENDING) {
                    mStateToken = STATE_TOKEN_READY;
                    mTryAgainWithCurrentToken = true;
                    mHandler.sendEmptyMessageDelayed(MSG_START_UPLOAD_TOKEN, WAIT_TRY_AGAIN_TIMEOUT);
                }
                break;
            case MSG_REFRESH_TOKEN:
                Log.i(TAG, "MSG_REFRESH_TOKEN");
                // A refresh waits in 10 s steps until no token transfer is running.
                if (mStateToken != STATE_TOKEN_READY) {
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_REFRESH_TOKEN, msg.obj), WAIT_TRY_AGAIN_TIMEOUT);
                } else{
                    // NON_PROVISIONED defers new commands until the new token's provisioning
                    // response returns the channel to READY.
                    mStateGeneral = STATE_GENERAL_NON_PROVISIONED;

                    // The car's Bluetooth address is carried over to the new session before the
                    // session is reported and its token uploaded.
                    String currentBt = mVirtualKeySession.getBtAddress();
                    mVirtualKeySession = (VirtualKeySession)msg.obj;
                    mVirtualKeySession.setBtAddress(currentBt);

                    mListener.onVirtualKeyRefresh(mVirtualKeySession);

                    mHandler.sendMessage(mHandler.obtainMessage(MSG_START_UPLOAD_TOKEN, VksGattService.BLE_VKS_TOKEN_CTRL_TAG_PROV_JWT, 0, mVirtualKeySession.getVirtualKey().getToken()));
                    VkLog.createLog().setVirtualKey(mVirtualKeySession.getVirtualKey()).setType("SpProv")
                            .addParam("step", "refreshStart").send();
                }
                break;
            case MSG_SEND_PROV_COMMAND:
                Log.i(TAG, "MSG_SEND_PROV_COMMAND");
                // A provisioning command is written only while no token transfer runs; otherwise
                // it is dropped. The control value is the low byte of arg1, and a new 10 s timeout
                // replaces any earlier one.
                if (mStateToken == STATE_TOKEN_READY) {
                    byte cmd = (byte) (msg.arg1&0xff);
                    mTokenCtrlChar.setValue(new byte[]{cmd});
                    mAdapter.writeCharacteristic(mTokenCtrlChar);
                    mPendingProvCommand = cmd;
                    mHandler.removeMessages(MSG_SEND_PROV_COMMAND_TIMEOUT);
                    mHandler.sendEmptyMessageDelayed(MSG_SEND_PROV_COMMAND_TIMEOUT, WAIT_TRY_AGAIN_TIMEOUT);
                }
                break;
            case MSG_SEND_PROV_COMMAND_TIMEOUT:
                Log.i(TAG, "MSG_SEND_PROV_COMMAND_TIMEOUT");
                // The timeout clears the remembered provisioning command and logs the error.
                mPendingProvCommand = 0;
                VkLog.createLog()
                        .setVirtualKey(mVirtualKeySession.getVirtualKey())
                        .setType("SpError")
                        .addParam("msg", "PROV_COMMAND_TIMEOUT").send();
                break;
            case MSG_RECEIVE_PROV_STATUS:
                Log.i(TAG, "MSG_RECEIVE_PROV_STATUS");
                break;
            case MSG_SEND_PERIODIC_PING:
                Log.i(TAG, "MSG_SEND_PERIODIC_PING");
                // The HELLO goes through MSG_SEND_COMMAND, so a busy channel defers it as the
                // pending command.
                mIsHelloPing = true;
                mHandler.sendMessage(mHandler.obtainMessage(MSG_SEND_COMMAND, VksGattService.BLE_VKS_COMMAND_HELLO, 0));
                break;
        }
    }

    @Override
    public void onConnected() {
        // Nothing to do here
    }

    @Override
    public void onDisconnected() {
        handleDisconnect();
    }

    @Override
    public void onServicesDiscovered(int status) {
        // Nothing to do here
    }

    @Override
    public void onCharacteristicWrite(BluetoothGattCharacteristic char_, int status) {
        // Only TokenData write completions count as packet acknowledgements; writes to TokenCtrl
        // and Command do not advance the upload.
        if (VksGattService.UUID_SERVICE.equals(char_.getService().getUuid()) && VksGattService.UUID_CHAR_TOKEN_DATA.equals(char_.getUuid())) {
            mHandler.sendEmptyMessage(MSG_SEND_TOKEN_PACKET_ACK);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
        if (VksGattService.UUID_SERVICE.equals(characteristic.getService().getUuid())) {
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic char_) {
        // Notifications are routed by characteristic: the first byte of a TokenCtrl value selects
        // the token step, TokenResp values are response packets, and Response values are command
        // responses.
        if (VksGattService.UUID_SERVICE.equals(char_.getService().getUuid())) {
            if (VksGattService.UUID_CHAR_TOKEN_CTRL.equals(char_.getUuid())) {
                byte[] value = char_.getValue();
                // Null or empty values and unknown opcodes are ignored.
                if (value != null && value.length > 0) {
                    byte firstByte = value[0];
                    if (firstByte == VksGattService.BLE_VKS_TOKEN_CTRL_OPCODE_READY_TO_RECEIVE) {
                        mHandler.sendEmptyMessage(MSG_SEND_TOKEN_PACKET);
                    } else if (firstByte == VksGattService.BLE_VKS_TOKEN_CTRL_OPCODE_RESPONSE) {
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_TOKEN_RESP_HEADER_EVT, value));
                    } else if (firstByte == VksGattService.BLE_VKS_TOKEN_CTRL_OPCODE_TRY_AGAIN) {
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_PROV_TRY_AGAIN, value));
                    } else if (firstByte == VksGattService.BLE_VKS_TOKEN_CTRL_OPCODE_FAIL ||
                            firstByte == VksGattService.BLE_VKS_TOKEN_CTRL_OPCODE_SUCCESS) {
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_RECEIVE_PROV_STATUS, firstByte, 0));
                    }
                }
            } else if (VksGattService.UUID_CHAR_TOKEN_RESP.equals(char_.getUuid())) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_TOKEN_RESP_PACKET_EVT, char_.getValue()));
            } else if (VksGattService.UUID_CHAR_RESPONSE.equals(char_.getUuid())) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_RECEIVE_RESPONSE_EVT, char_.getValue()));
            }
        }
    }

    @Override
    public void onMtuChanged(int mtu, int status) {
        // Only the MTU is forwarded; the status is not passed on.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_MTU_CHANGED_EVT, mtu, 0));
    }

    @Override
    public void onErrorLogReport(String method, String errorMessage){
        // Reported straight away on the calling thread rather than through the handler.
        VkLog.createLog().setVirtualKey(mVirtualKeySession.getVirtualKey())
                .setType("SpBleError")
                .addParam("api", method)
                .addParam("msg", errorMessage)
                .send();
    }

    /**
     * Posted rather than run directly, so the disconnect step runs on the handler thread in order
     * with the other steps.
     */
    private void handleDisconnect() {
        mHandler.sendEmptyMessage(MSG_DISCONNECTED_EVT);
    }

    @Override
    public void onBondStateChange(int status) {
    }

    /**
     * Holds the profile weakly, so queued and delayed messages do not keep it alive; once it has
     * been collected, the remaining messages are dropped.
     */
    private static class VksHandler extends Handler {

        private final WeakReference<VksProfile> mProfile;

        public VksHandler(VksProfile profile, Looper looper) {
            super(looper);
            mProfile = new WeakReference<VksProfile>(profile);
        }

        @Override
        public void handleMessage(Message msg) {
            VksProfile profile = mProfile.get();
            if (profile != null) {
                profile.handleMessage(msg);
            }
        }
    }
}
