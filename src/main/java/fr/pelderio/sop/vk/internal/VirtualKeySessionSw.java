/*
 * Implements a software virtual-key session. It derives rotating BLE advertisement access codes
 * from the key's identity keys with HMAC-SHA256, and it checks and decodes the car's signed
 * response token to get a device key and a PIN. It then builds MAC-protected commands and
 * authenticates the car's responses. The provisioning state, both sequence counters and the
 * Bluetooth address live in a SessionData row, which is written back through the DAO after each
 * change. generateCmd and authenticateRsp compute MACs through the secure store under the same key
 * id that processResponseToken uses to store the device key.
 */
package fr.pelderio.sop.vk.internal;

import android.util.Log;
import android.util.Pair;

import androidx.collection.LruCache;

import fr.pelderio.sop.vk.VirtualKey;
import fr.pelderio.sop.vk.internal.ble.BleUtils;
import fr.pelderio.sop.vk.internal.ble.VksGattService;
import fr.pelderio.sop.vk.internal.database.VirtualKeyDao;
import fr.pelderio.sop.vk.internal.kamereon.VkLog;
import fr.pelderio.sop.vk.internal.security.SecureStore;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class VirtualKeySessionSw implements VirtualKeySession {
    private static final String TAG = "VkSessSw";
    private static final boolean SECURITY_ENFORCE = true;

    private final VirtualKey mVk;
    private final VirtualKeyDao mDao;
    private final SessionData mData;
    /**
     * Hash of the key's JWT, prefixed to every MAC input. It is empty when the key has no token,
     * so MACs then cover only the frame bytes.
     */
    private final byte[] mTokenHash;
    /**
     * Holds at most four access codes keyed by sequence number. A failed computation is not
     * cached, so it is retried on the next lookup.
     */
    private final LruCache<Integer, byte[]> mAccessCodes = new LruCache<>(4);
    private final AntiDelayHandler mAntiDelayHandler = new AntiDelayHandler();
    private final SecureStore mSecureStore;
    /**
     * Cleared at the start of every processResponseToken call, so a failed call leaves no PIN from
     * an earlier token.
     */
    private String mPin;

    /**
     * Stored in SessionData.state. isProvisioned treats both 2 and 3 as provisioned.
     */
    private static final int STATE_NOT_PROVISIONED = 0;
    private static final int STATE_DEVICE_KEY_RECEIVED = 1;
    private static final int STATE_PROVISIONING_DONE = 2;
    private static final int STATE_NEWER_VIRTUALKEY_AVAILABLE = 3;

    /**
     * Does nothing when no row exists. Otherwise it builds a throwaway session only to reach the
     * instance delete.
     */
    public static void delete(VirtualKey vk, VirtualKeyDao dao, SecureStore secureStore) {
        final SessionData data = dao.getVirtualKeySessionData(vk.getId());
        if (data != null) {
            new VirtualKeySessionSw(vk, dao, secureStore, data).delete();
        }
    }

    /**
     * The row is inserted before construction, so later dao.update calls always find it.
     */
    public static VirtualKeySession loadOrCreate(VirtualKey vk, VirtualKeyDao dao, SecureStore secureStore) {
        SessionData data = dao.getVirtualKeySessionData(vk.getId());
        if (data == null) {
            data = new SessionData(vk.getId());
            dao.insert(data);
        }
        return new VirtualKeySessionSw(vk, dao, secureStore, data);
    }

    private VirtualKeySessionSw(VirtualKey vk, VirtualKeyDao dao, SecureStore secureStore, SessionData data) {
        mVk = vk;
        mSecureStore = secureStore;
        mDao = dao;
        mData = data;
        final String token = vk.getToken();
        if (token == null) {
            mTokenHash = new byte[0];
        } else {
            mTokenHash = Jwt.decode(token).getHash();
        }
    }

    @Override
    public VirtualKey getVirtualKey() {
        return mVk;
    }

    @Override
    public byte[] getExpectedAdvertisement(int seq) {
        // Stays zero-filled when no access code can be computed. Only the first advertisement-size
        // bytes of the HMAC are copied.
        final byte[] out = new byte[VksGattService.BLE_VKS_ADVERTISEMENT_MANUF_SIZE];
        final byte[] code = getAccessCode(seq);
        if (code != null) {
            System.arraycopy(code, 0, out, 0, out.length);
        }
        return out;
    }

    @Override
    public Pair<byte[], byte[]> getExpectedAdvertisements(Pair<Integer, Integer> candidateSeqs) {
        return new Pair<>(getExpectedAdvertisement(candidateSeqs.first),
                getExpectedAdvertisement(candidateSeqs.second));
    }

    @Override
    public boolean isAdvertisement(byte[] advertisement, Pair<Integer, Integer> candidateSeqs) {
        boolean match = false;

        // Wrong-sized or null payloads are rejected before any access code is computed.
        if ((advertisement == null) || (advertisement.length != VksGattService.BLE_VKS_ADVERTISEMENT_MANUF_SIZE)) {
            return false;
        }

        // The identity key field is compared directly, before either time-derived code.
        match = isAdvertisement(advertisement, mVk.getIdentityKeyFirst());
        if (match) return true;

        // A null code (no identity key for that sequence) makes byteArrayEquals return false
        // instead of throwing.
        final byte[] first = getAccessCode(candidateSeqs.first);
        match = isAdvertisement(advertisement, first);
        if (match) return true;

        final byte[] second = getAccessCode(candidateSeqs.second);
        match = isAdvertisement(advertisement, second);
        if (match) return true;

        return false;
    }

    @Override
    public boolean processResponseToken(byte[] result, int headerOffset, int headerLen, int signLen) {
        mPin = null;

        // Negative sizes are rejected before any buffer access. A zero signLen reaches the
        // "Signature is missing" branch.
        if (signLen < 0 || headerLen < 0 || headerOffset < 0) {
            Log.e(TAG, "Invalid header/payload/signature size:" + headerOffset + "/" + headerLen + "/" + signLen);
            return false;
        }

        if (signLen > 0) {
            // The signature is read right after the header. For example, headerOffset 4 and
            // headerLen 100 put the signature at offset 104, signLen bytes long.
            final boolean verify = mSecureStore
                    .verify(mVk.getCarPublicKeyJwk(), result,
                            headerOffset, headerLen,
                            headerOffset + headerLen,
                            signLen);
            if (!verify) {
                Log.e(TAG, "Invalid signature");
                return false;
            }

            // The header is decoded only after the signature has been verified.
            byte[] decoded = mSecureStore.decode(mVk.getUserKeyId(), result, headerOffset, headerLen);
            if (decoded == null) {
                Log.e(TAG, "Fail to decode the response token");
                return false;
            }

            // Results shorter than 22 bytes are rejected before the PIN and device key are sliced
            // out.
            if (decoded.length < 22) {
                Log.e(TAG, "Invalid decoded response token size");
                return false;
            }
            try {
                // US-ASCII is a charset every Java platform must support, so the catch is not
                // expected to run.
                mPin = new String(decoded, VksGattService.BLE_VKS_TOKEN_RSP_OFFSET_PIN, VksGattService.BLE_VKS_TOKEN_RSP_PIN_SIZE, "US-ASCII");
            } catch (UnsupportedEncodingException ex) {
                Log.e(TAG, "Invalid Encoding Exception:" + ex);
                return false;
            }
            // Store keyDevice
            mSecureStore.storeDeviceKey(mVk.getId(), Arrays.copyOfRange(decoded, 0, VksGattService.BLE_VKS_TOKEN_RSP_DEVICE_KEY_SIZE));
            // A new device key restarts both counters. With carSeqCounter at 0, the car's first
            // accepted response must carry sequence 1 or more.
            mData.state = STATE_DEVICE_KEY_RECEIVED;
            mData.carSeqCounter = 0;
            mData.spSeqCounter = 0;

            notifySessionDataChange();

            return true;

        } else {
            Log.e(TAG, "Signature is missing");
            return false;
        }
    }

    @Override
    public byte[] generateCmd(byte id) {
        // The zero-filled default params may still get the anti-delay value written into them.
        return generateCmd(id, new byte[VksGattService.BLE_VKS_COMMAND_SIZE_PARAMS]);
    }

    @Override
    public byte[] generateCmd(byte id, byte[] param) {

        // Layout: the token hash, then the command frame of sequence (4 bytes), id, params and
        // MAC. The MAC covers the hash plus the frame up to the MAC offset.
        final byte[] buf = new byte[mTokenHash.length + VksGattService.BLE_VKS_COMMAND_SIZE];
        final byte[] cmd = new byte[VksGattService.BLE_VKS_COMMAND_SIZE];
        final byte[] seqBytes = new byte[4];
        final ByteBuffer bb = ByteBuffer.wrap(buf);

        // Incremented and written back before the frame is built, so a reloaded session continues
        // from the new value.
        mData.spSeqCounter++;
        notifySessionDataChange();

        bb.put(mTokenHash);
        BleUtils.encode32bit(mData.spSeqCounter, seqBytes, 0);
        bb.put(seqBytes);
        bb.put(id);
        // updateCmdParam may write into the caller's param array in place before returning it.
        bb.put(mAntiDelayHandler.updateCmdParam(id, param));
        // The MAC is computed over everything put so far and appended at the MAC offset.
        bb.put(mSecureStore.generateMac(mVk.getId(), buf, 0, mTokenHash.length + VksGattService.BLE_VKS_COMMAND_OFFSET_MAC, VksGattService.BLE_VKS_COMMAND_SIZE_MAC));
        ((Buffer) bb).flip();
        // The command is the 20 bytes following the token hash
        ((Buffer) bb).position(mTokenHash.length);
        // The token hash is skipped, so only the command frame is returned.
        bb.get(cmd, 0, VksGattService.BLE_VKS_COMMAND_SIZE);
        return cmd;
    }

    @Override
    public boolean authenticateRsp(byte[] rsp) {
        final int len = rsp.length;
        boolean result = false;
        // A response of the wrong length yields false and leaves all state unchanged.
        if (len == VksGattService.BLE_VKS_RESPONSE_SIZE) {
            final int carSeqO = BleUtils.decode32bit(rsp, VksGattService.BLE_VKS_RESPONSE_OFFSET_SEQ);
            // Replay check with a strictly greater, signed comparison. For example, with the
            // counter at 5, sequences up to 5 are rejected and 6 is accepted.
            if (carSeqO > mData.carSeqCounter) {
                // The expected MAC is computed over the token hash plus the response bytes before
                // its MAC field.
                final byte[] buf = new byte[mTokenHash.length + VksGattService.BLE_VKS_RESPONSE_OFFSET_MAC];
                final ByteBuffer bb = ByteBuffer.wrap(buf);

                bb.put(mTokenHash);
                bb.put(rsp, 0, VksGattService.BLE_VKS_RESPONSE_OFFSET_MAC);

                final byte[] mac = mSecureStore.generateMac(mVk.getId(), buf, 0, mTokenHash.length + VksGattService.BLE_VKS_RESPONSE_OFFSET_MAC, VksGattService.BLE_VKS_RESPONSE_SIZE_MAC);
                if (byteArrayEquals(mac, 0, rsp, VksGattService.BLE_VKS_RESPONSE_OFFSET_MAC, VksGattService.BLE_VKS_RESPONSE_SIZE_MAC)) {
                    result = true;

                    // The counter moves only after the MAC matches, so an unauthenticated response
                    // cannot advance it.
                    mData.carSeqCounter = carSeqO;
                    notifySessionDataChange();

                    // Only authenticated responses can reset the anti-delay nonce.
                    mAntiDelayHandler.parseRsp(rsp);
                }
            }
        }
        return result;
    }

    @Override
    public String getPin() {
        // Without a decoded token, this fixed string is returned instead of null.
        if (mPin == null) return "000000";
        return mPin;
    }

    @Override
    public boolean isProvisioned() {
        return mData.state == STATE_PROVISIONING_DONE || mData.state == STATE_NEWER_VIRTUALKEY_AVAILABLE;
    }

    @Override
    public void setProvisionFlag(boolean isProvisioned) {
        // Written back only when the state actually changes. Passing true from state 3 moves it to
        // 2, and false from any other state moves it to 0.
        boolean updateFlag = false;
        if (isProvisioned) {
            if (mData.state != STATE_PROVISIONING_DONE) {
                updateFlag = true;
                mData.state = STATE_PROVISIONING_DONE;
            }
        } else {
            if (mData.state != STATE_NOT_PROVISIONED) {
                updateFlag = true;
                mData.state = STATE_NOT_PROVISIONED;
            }
        }
        if (updateFlag) {
            notifySessionDataChange();
        }
    }

    @Override
    public boolean isBtAddress(String address) {
        // A stored null never matches. The argument is dereferenced, so it must be non-null
        // whenever an address is stored.
        return (mData.btAddress != null) && address.equals(mData.btAddress);
    }

    @Override
    public String setBtAddress(String address) {
        // Always written back, even when the address is unchanged. The previous value is returned
        // to the caller.
        String old = mData.btAddress;
        mData.btAddress = address;
        notifySessionDataChange();
        return old;
    }

    @Override
    public String getBtAddress() {
        return mData.btAddress;
    }

    @Override
    public void delete() {
        // Deleted whatever the state: setProvisionFlag(false) goes back to STATE_NOT_PROVISIONED
        // after a device key was stored.
        mSecureStore.deleteDeviceKey(mVk.getId());
        mDao.delete(mData);
    }

    /**
     * Out-of-range offsets return false rather than throwing, which also covers short or null
     * access codes.
     */
    private static boolean byteArrayEquals(byte[] s1, int offset1, byte[] s2, int offset2, int len) {
        if ((s1 == null) || (s2 == null)) return false;
        if ((s1.length < (offset1 + len)) || (s2.length < (offset2 + len))) return false;

        for (int i = 0; i < len; i++) {
            if (s1[offset1 + i] != s2[offset2 + i]) {
                return false;
            }
        }
        return true;
    }

    private static boolean isAdvertisement(byte[] adv, byte[] accessCode) {
        return byteArrayEquals(adv, 0, accessCode, 0, VksGattService.BLE_VKS_ADVERTISEMENT_MANUF_SIZE);
    }

    /**
     * Converts a sequence to time by multiplying it by the advertisement lifespan. Times before
     * the identity key start give -1. Otherwise the elapsed time divided by the period selects an
     * order; for example, start 1000, period 100 and time 1250 give order 2.
     */
    private int getTikOffset(int seq) {
        long gmt = seq * VksGattService.BLE_VKS_ADVERTISEMENT_LIFESPAN;
        if (gmt < mVk.getIdentityKeyStartTime()) return -1;
        int order = (int) (gmt - mVk.getIdentityKeyStartTime()) / mVk.getIdentityKeyPeriod();
        return mVk.getIdentityKeyOffsetByOrder(order);
    }

    /**
     * MACs the sequence as four little-endian bytes, with the identity key slice at tikOffset as
     * the HMAC key. For example, seq 1 gives the input 01 00 00 00.
     */
    private byte[] computeAccessCode(int seq) {
        final int tikOffset = getTikOffset(seq);
        if (tikOffset < 0) {
            Log.e(TAG, "No TIK available for vk: " + mVk.getId());
        } else {
            final ByteBuffer bb = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(seq);
            ((Buffer) bb).flip();

            final SecretKeySpec spec =
                    new SecretKeySpec(mVk.getIdentityKeys(), tikOffset, VirtualKey.IDENTITY_KEY_SIZE, "HmacSHA256");
            Mac hMac = null;
            try {
                hMac = Mac.getInstance("HmacSHA256");
                hMac.init(spec);
                hMac.update(bb);
                return hMac.doFinal();
            } catch (NoSuchAlgorithmException e) {
                // Each failure path is logged and falls through to return null.
                VkLog.addPendingLog(TAG, "Fail to get Mac generator: " + e);
            } catch (InvalidKeyException e) {
                Log.e(TAG, "Invalid key: " + e);
            }
        }
        return null;
    }

    /**
     * Codes are computed lazily and memoised per sequence number.
     */
    private byte[] getAccessCode(int seq) {
        byte[] out = mAccessCodes.get(seq);
        if(out == null) {
            out = computeAccessCode(seq);
            if(out != null) {
                mAccessCodes.put(seq, out);
            }
        }
        return out;
    }

    /**
     * Every state or counter change goes through here, so the stored row matches the in-memory
     * one.
     */
    private void notifySessionDataChange() {
        mDao.update(mData);
    }

    /**
     * Records the nonce and local time from a HELLO response. Later unlock-type commands then
     * carry the nonce plus the elapsed milliseconds.
     */
    private static class AntiDelayHandler {

        private long mAntiDelayTimestamp;
        private long mAntiDelayNonce;

        public void parseRsp(byte[] rsp) {
            // Only HELLO responses update the stored nonce and timestamp; other responses leave
            // them as they are.
            if (rsp[VksGattService.BLE_VKS_RESPONSE_OFFSET_CMD] == VksGattService.BLE_VKS_RESPONSE_HELLO) {
                mAntiDelayTimestamp = System.currentTimeMillis();
                mAntiDelayNonce = BleUtils.decode32bit(rsp, VksGattService.BLE_VKS_RESPONSE_OFFSET_PARAMS);
                Log.i(TAG, "Anti-delay: nonce=" + mAntiDelayNonce + " t1=" + mAntiDelayTimestamp);
            }
        }

        public byte[] updateCmdParam(byte cmd, byte[] param) {
            switch (cmd) {
                case VksGattService.BLE_VKS_COMMAND_UNLOCK:
                case VksGattService.BLE_VKS_COMMAND_TRUNK:
                case VksGattService.BLE_VKS_COMMAND_UNLOCK_NODRIVE:
                case VksGattService.BLE_VKS_COMMAND_ENABLE_DRIVE:
                    // For example, nonce 1000 with 250 ms elapsed gives 1250. The cast keeps the
                    // low 32 bits, which are encoded into the first four param bytes.
                    BleUtils.encode32bit((int) (mAntiDelayNonce + (System.currentTimeMillis() - mAntiDelayTimestamp)), param, 0);
                    break;
                default:
                    break;
            }
            return param;
        }
    }

    // Long-persistent session data.
    public static class SessionData {
        public final long vkId;
        public int state;
        public int spSeqCounter;
        /**
         * Defaults to -1, so a response with sequence 0 is accepted until processResponseToken
         * resets the counter to 0.
         */
        public int carSeqCounter = -1;
        public String btAddress;


        public SessionData(long vkId) {
            this(vkId, STATE_NOT_PROVISIONED, 0, -1, null);
        }

        /**
         * Loading constructor used to rebuild a session from stored column values.
         */
        public SessionData(long vkId, int state, int spSeqCounter, int carSeqCounter, String btAddress) {
            this.vkId = vkId;
            this.state = state;
            this.spSeqCounter = spSeqCounter;
            this.carSeqCounter = carSeqCounter;
            this.btAddress = btAddress;
        }
    }
}
