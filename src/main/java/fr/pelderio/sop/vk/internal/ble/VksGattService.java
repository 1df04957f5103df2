/*
 * Describes the wire format of a GATT service and converts between it and the app's own types.
 * Constants give the service and characteristic UUIDs, the byte layouts of the token-control,
 * command and response values, and their opcodes and tags. rspOpcodeToVkCmd and vkCmdToCmdOpcode
 * translate between opcodes and VirtualKeyInternalCommand. A token upload pairs
 * getTokenCtrlValueForStartUpload, which announces header, payload and signature sizes, with
 * putToken, which writes the bytes in the same order. The last two helpers time advertisement
 * updates on fixed-length periods.
 */
package fr.pelderio.sop.vk.internal.ble;

import android.util.Pair;

import fr.pelderio.sop.vk.internal.Jwt;
import fr.pelderio.sop.vk.internal.VirtualKeyInternalCommand;

import java.nio.ByteBuffer;
import java.util.UUID;

public final class VksGattService {

    // Advertisement packet
    public static final int BLE_VKS_ADVERTISEMENT_LIFESPAN = 3600;
    /**
     * Expected length of the advertisement manufacturer data.
     */
    public static final int BLE_VKS_ADVERTISEMENT_MANUF_SIZE = 6;

    // Service and Characteristics
    public static final UUID UUID_SERVICE = UUID.fromString("63700001-D70B-4D93-8729-D4EA2E60AA20");
    public static final UUID UUID_CHAR_TOKEN_CTRL = UUID.fromString("63700002-D70B-4D93-8729-D4EA2E60AA20");
    public static final UUID UUID_CHAR_TOKEN_DATA = UUID.fromString("63700003-D70B-4D93-8729-D4EA2E60AA20");
    public static final UUID UUID_CHAR_TOKEN_RESP = UUID.fromString("63700004-D70B-4D93-8729-D4EA2E60AA20");
    public static final UUID UUID_CHAR_COMMAND = UUID.fromString("63700005-D70B-4D93-8729-D4EA2E60AA20");
    public static final UUID UUID_CHAR_RESPONSE = UUID.fromString("63700006-D70B-4D93-8729-D4EA2E60AA20");

    // Token Characteristic
    public static final int BLE_VKS_TOKEN_CTRL_SIZE = 9;
    /**
     * Token response layout: a 16-byte device key at offset 0, then a 6-byte PIN at offset 16, so
     * the value spans 22 bytes.
     */
    public static final int BLE_VKS_TOKEN_RSP_DEVICE_KEY_SIZE = 16;
    public static final int BLE_VKS_TOKEN_RSP_OFFSET_DEVICE_KEY = 0;
    public static final int BLE_VKS_TOKEN_RSP_OFFSET_PIN = 16;
    public static final int BLE_VKS_TOKEN_RSP_PIN_SIZE = 6;

    // Token Characteristic - Token Ctrl payload offsets
    public static final int BLE_VKS_TOKEN_CTRL_OFFSET_OPCODE = 0;
    /**
     * Token control layout: opcode at byte 0, ack counter at 1, tag at 2, then three little-endian
     * 16-bit sizes at 3, 5 and 7, ending at byte 9, which is BLE_VKS_TOKEN_CTRL_SIZE.
     */
    public static final int BLE_VKS_TOKEN_CTRL_OFFSET_ACK_COUNTER = 1;
    public static final int BLE_VKS_TOKEN_CTRL_OFFSET_TAG = 2;
    public static final int BLE_VKS_TOKEN_CTRL_OFFSET_HEADER_SIZE = 3;
    public static final int BLE_VKS_TOKEN_CTRL_OFFSET_PAYLOAD_SIZE = 5;
    public static final int BLE_VKS_TOKEN_CTRL_OFFSET_SIG_SIZE = 7;

    // Token Characteristic - Token Ctrl token type tags
    public static final int BLE_VKS_TOKEN_CTRL_TAG_PROV_JWT = 1;
    /**
     * The JWE tags are chosen by getTokenCtrlValueForStartUpload when an encrypted token arrives
     * with the matching JWT tag.
     */
    public static final int BLE_VKS_TOKEN_CTRL_TAG_PROV_JWE = 4;
    public static final int BLE_VKS_TOKEN_CTRL_TAG_PROV_RSAOAEP = 3;
    public static final int BLE_VKS_TOKEN_CTRL_TAG_MESSENGER_JWT = 17;
    public static final int BLE_VKS_TOKEN_CTRL_TAG_MESSENGER_JWE = 18;
    public static final int BLE_VKS_TOKEN_CTRL_TAG_BLM_PROV_JWT = 19;

    // Token Characteristic - Token Ctrl opcodes
    public static final byte BLE_VKS_TOKEN_CTRL_OPCODE_NONE = 0;
    public static final byte BLE_VKS_TOKEN_CTRL_OPCODE_START_UPLOAD = 1;
    public static final byte BLE_VKS_TOKEN_CTRL_OPCODE_READY_TO_RECEIVE = 2;
    public static final byte BLE_VKS_TOKEN_CTRL_OPCODE_RESPONSE = 3;
    /**
     * Status opcodes sit in the high range, apart from the 1 to 3 flow opcodes.
     */
    public static final byte BLE_VKS_TOKEN_CTRL_OPCODE_SUCCESS = (byte) 0xF0;
    public static final byte BLE_VKS_TOKEN_CTRL_OPCODE_TRY_AGAIN = (byte) 0xF1;
    public static final byte BLE_VKS_TOKEN_CTRL_OPCODE_FAIL = (byte) 0xFF;

    // Command Characteristic
    public static final int BLE_VKS_COMMAND_OFFSET_SEQ = 0;
    /**
     * Command frame: a 4-byte sequence number at 0, opcode at 4, 7 parameter bytes at 5 to 11 and
     * an 8-byte MAC at 12 to 19, filling the 20 bytes.
     */
    public static final int BLE_VKS_COMMAND_OFFSET_CMD = 4;
    public static final int BLE_VKS_COMMAND_OFFSET_PARAMS = 5;
    public static final int BLE_VKS_COMMAND_SIZE_PARAMS = 7;
    public static final int BLE_VKS_COMMAND_OFFSET_MAC = 12;
    public static final int BLE_VKS_COMMAND_SIZE_MAC = 8;
    public static final int BLE_VKS_COMMAND_SIZE = 20;

    // Command Characteristic - Command opcodes
    public static final byte BLE_VKS_COMMAND_HELLO = 1;
    public static final byte BLE_VKS_COMMAND_UNLOCK = 2;
    public static final byte BLE_VKS_COMMAND_LOCK = 3;
    public static final byte BLE_VKS_COMMAND_LIGHT = 4;
    public static final byte BLE_VKS_COMMAND_TRUNK = 5;
    public static final byte BLE_VKS_COMMAND_UNLOCK_NODRIVE = 6;
    public static final byte BLE_VKS_COMMAND_ENABLE_DRIVE = 7;
    public static final byte BLE_VKS_COMMAND_CLOSE_RENTAL = 8;
    public static final byte BLE_VKS_COMMAND_BYE = 15;

    // Response Characteristic
    public static final int BLE_VKS_RESPONSE_OFFSET_SEQ = 0;
    /**
     * The response frame mirrors the command layout byte for byte.
     */
    public static final int BLE_VKS_RESPONSE_OFFSET_CMD = 4;
    public static final int BLE_VKS_RESPONSE_OFFSET_PARAMS = 5;
    public static final int BLE_VKS_RESPONSE_SIZE_PARAMS = 7;
    public static final int BLE_VKS_RESPONSE_OFFSET_MAC = 12;
    public static final int BLE_VKS_RESPONSE_SIZE_MAC = 8;

    public static final int BLE_VKS_RESPONSE_SIZE = 20;

    // Response Characteristic - Response opcodes
    public static final byte BLE_VKS_RESPONSE_HELLO = (byte) 0x81;
    /**
     * Each reply opcode is its command opcode with bit 0x80 set: HELLO 1 gives 0x81, BYE 15 gives
     * 0x8F.
     */
    public static final byte BLE_VKS_RESPONSE_UNLOCK = (byte) 0x82;
    public static final byte BLE_VKS_RESPONSE_LOCK = (byte) 0x83;
    public static final byte BLE_VKS_RESPONSE_LIGHT = (byte) 0x84;
    public static final byte BLE_VKS_RESPONSE_TRUNK = (byte) 0x85;
    public static final byte BLE_VKS_RESPONSE_UNLOCK_NODRIVE = (byte) 0x86;
    public static final byte BLE_VKS_RESPONSE_ENABLE_DRIVE = (byte) 0x87;
    public static final byte BLE_VKS_RESPONSE_CLOSE_RENTAL = (byte) 0x88;
    public static final byte BLE_VKS_RESPONSE_BYE = (byte) 0x8F;

    // Response Characteristic - Async response opcodes
    public static final byte BLE_VKS_RESPONSE_ASYNC_ENTER_START_AREA = (byte) 0x91;
    /**
     * Neither async opcode has a case in rspOpcodeToVkCmd, so both map to null.
     */
    public static final byte BLE_VKS_RESPONSE_ASYNC_EXIT_START_AREA = (byte) 0x92;

    /**
     * FAIL also has no mapping and yields null from rspOpcodeToVkCmd.
     */
    public static final byte BLE_VKS_RESPONSE_FAIL = (byte) 0xFF;

    // Manufacturer codes looked up in the advertisement, in order
    public static final int[] BLE_VKS_ADVERTISEMENT_MANUF_CODES = new int[] {
            0x07FC,
            0xFF00,
    };

    /**
     * Callers must handle null: it is returned for every opcode without a case, including the
     * async, FAIL and command-range values. HELLO maps to RESUME and BYE to PAUSE, inverting
     * vkCmdToCmdOpcode for all nine commands.
     */
    public static VirtualKeyInternalCommand rspOpcodeToVkCmd(byte opcode) {
        switch (opcode) {
            case BLE_VKS_RESPONSE_HELLO:
                return VirtualKeyInternalCommand.RESUME;
            case BLE_VKS_RESPONSE_LIGHT:
                return VirtualKeyInternalCommand.LIGHT;
            case BLE_VKS_RESPONSE_LOCK:
                return VirtualKeyInternalCommand.LOCK;
            case BLE_VKS_RESPONSE_TRUNK:
                return VirtualKeyInternalCommand.TRUNK;
            case BLE_VKS_RESPONSE_UNLOCK:
                return VirtualKeyInternalCommand.UNLOCK;
            case BLE_VKS_RESPONSE_UNLOCK_NODRIVE:
                return VirtualKeyInternalCommand.UNLOCK_NO_START_ENGINE;
            case BLE_VKS_RESPONSE_ENABLE_DRIVE:
                return VirtualKeyInternalCommand.AUTHORIZE_START_ENGINE;
            case BLE_VKS_RESPONSE_CLOSE_RENTAL:
                return VirtualKeyInternalCommand.CLOSE_RENTAL;
            case BLE_VKS_RESPONSE_BYE:
                return VirtualKeyInternalCommand.PAUSE;
            default:
                return null;
        }
    }

    /**
     * Any enum value outside these nine cases throws IllegalArgumentException, so only commands
     * with a protocol opcode can be sent.
     */
    public static byte vkCmdToCmdOpcode(VirtualKeyInternalCommand command) {
        switch (command) {
            case RESUME:
                return BLE_VKS_COMMAND_HELLO;
            case LOCK:
                return BLE_VKS_COMMAND_LOCK;
            case UNLOCK:
                return BLE_VKS_COMMAND_UNLOCK;
            case UNLOCK_NO_START_ENGINE:
                return BLE_VKS_COMMAND_UNLOCK_NODRIVE;
            case AUTHORIZE_START_ENGINE:
                return BLE_VKS_COMMAND_ENABLE_DRIVE;
            case TRUNK:
                return BLE_VKS_COMMAND_TRUNK;
            case LIGHT:
                return BLE_VKS_COMMAND_LIGHT;
            case PAUSE:
                return BLE_VKS_COMMAND_BYE;
            case CLOSE_RENTAL:
                return BLE_VKS_COMMAND_CLOSE_RENTAL;
            default:
                throw new IllegalArgumentException(command + "is not supported");
        }
    }

    /**
     * Builds the 9-byte start-upload value. For encrypted tokens the announced payload size also
     * counts the IV, the two 2-byte length fields and the encrypted key, which are exactly the
     * extra bytes putToken writes before the payload. Example: payload 100, IV 12, key 0 gives
     * 100+12+2+2+0 = 116. Tags other than PROV_JWT and MESSENGER_JWT pass through unchanged even
     * when the token is encrypted.
     */
    public static byte[] getTokenCtrlValueForStartUpload(byte ackCounter, byte tokenTag, Jwt token) {
        final byte[] payload = new byte[BLE_VKS_TOKEN_CTRL_SIZE];
        byte newTokenTag = tokenTag;
        int payloadSize = token.getPayloadLength();

        if (token.isEncrypted()) {
            payloadSize += token.getIvLength() + Short.BYTES + Short.BYTES + token.getEncryptedKeyLength();
            switch (tokenTag) {
                case BLE_VKS_TOKEN_CTRL_TAG_PROV_JWT:
                    newTokenTag = BLE_VKS_TOKEN_CTRL_TAG_PROV_JWE;
                    break;
                case BLE_VKS_TOKEN_CTRL_TAG_MESSENGER_JWT:
                    newTokenTag = BLE_VKS_TOKEN_CTRL_TAG_MESSENGER_JWE;
                    break;
            }
        }

        payload[BLE_VKS_TOKEN_CTRL_OFFSET_OPCODE] = BLE_VKS_TOKEN_CTRL_OPCODE_START_UPLOAD;
        payload[BLE_VKS_TOKEN_CTRL_OFFSET_ACK_COUNTER] = ackCounter;
        payload[BLE_VKS_TOKEN_CTRL_OFFSET_TAG] = newTokenTag;
        // Each size is sent as 16 bits little-endian, so lengths above 65535 don't fit.
        BleUtils.encode16bit(token.getHeaderLength(), payload, BLE_VKS_TOKEN_CTRL_OFFSET_HEADER_SIZE);
        BleUtils.encode16bit(payloadSize, payload, BLE_VKS_TOKEN_CTRL_OFFSET_PAYLOAD_SIZE);
        BleUtils.encode16bit(token.getSignatureLength(), payload, BLE_VKS_TOKEN_CTRL_OFFSET_SIG_SIZE);

        return payload;
    }

    public static byte[] getTokenCtrlValueForReadyToReceive(byte ackCounter) {
        // Only opcode and ack counter are sent here, 2 bytes rather than the full 9.
        return new byte[] {BLE_VKS_TOKEN_CTRL_OPCODE_READY_TO_RECEIVE, ackCounter};
    }

    /**
     * Writes header, then for encrypted tokens the key length, IV length, key and IV, then payload
     * and signature, so the total matches the sizes from getTokenCtrlValueForStartUpload. The
     * buffer must have room for all of it, or put throws BufferOverflowException. The two shorts
     * follow the buffer's own byte order.
     */
    public static void putToken(ByteBuffer buffer, Jwt token) {
        buffer.put(token.getHeader());
        if (token.isEncrypted()) {
            buffer.putShort((short)token.getEncryptedKeyLength());
            buffer.putShort((short)token.getIvLength());
            // With a zero key length no key bytes are written, and only the length field records
            // the key.
            if (token.getEncryptedKeyLength() > 0) {
                buffer.put(token.getEncryptedKey());
            }
            buffer.put(token.getIv());
        }
        buffer.put(token.getPayload());
        buffer.put(token.getSignature());
    }

    /**
     * Milliseconds until the next half-period mark. With a 3600 s lifespan the period is 3,600,000
     * ms and the half is 1,800,000. If now mod period is 0, the result is 1,800,000. If it is
     * 1,799,999, the result is 1 ms. Exactly at the mark it is a full 3,600,000, never 0. Updates
     * thus land mid-period, where getAdvertisementUpdatePeriods switches its nearest period.
     */
    public static long getTimeBeforeNextAdvertisementUpdate() {
        // 1000 * 3600 / 2 is 1,800,000, well within int range.
        final long halfAdvertisementPeriod = 1000 * BLE_VKS_ADVERTISEMENT_LIFESPAN / 2;
        return 1000 * BLE_VKS_ADVERTISEMENT_LIFESPAN - (System.currentTimeMillis() + halfAdvertisementPeriod) % (1000 * BLE_VKS_ADVERTISEMENT_LIFESPAN);
    }

    /**
     * Returns the current period index and whichever neighbour is closer in time. Example: 7300 s
     * gives period 2 with 100 s elapsed, under 1800, so the pair is (2, 1). At 9000 s, 1800 s have
     * elapsed, which is not under half, so the pair is (2, 3).
     */
    public static Pair<Integer, Integer> getAdvertisementUpdatePeriods() {
        final long currentSeconds = System.currentTimeMillis() / 1000;

        final int period = (int) (currentSeconds / BLE_VKS_ADVERTISEMENT_LIFESPAN);
        final int nearestPeriod;

        // determine if we are at the start or end of period
        final int secondsIntoPeriod = (int) (currentSeconds % BLE_VKS_ADVERTISEMENT_LIFESPAN);
        if (secondsIntoPeriod < BLE_VKS_ADVERTISEMENT_LIFESPAN / 2) {
            // at the start
            // choose nearest period as the previous one
            nearestPeriod = period - 1;
        } else {
            // at the end
            nearestPeriod = period + 1;
        }

        return new Pair<>(period, nearestPeriod);
    }
}
