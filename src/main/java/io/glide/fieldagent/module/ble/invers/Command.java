/*
 * Turns one or more vehicle control actions into a 4-byte little-endian bit mask. Each constant
 * maps to its own mask value, and generateCommand ORs the masks of all the constants it is given.
 * toByteArray serialises the result into four bytes, which fit within the ten-byte command field
 * that BleTools.generateSafeCommand pads.
 */
package io.glide.fieldagent.module.ble.invers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public enum Command {
    CENTRAL_LOCK_OPEN,
    CENTRAL_LOCK_CLOSE,
    IMMOBILIZER_LOCK,
    IMMOBILIZER_UNLOCK,
    BLE_RESET,
    BOARD_RESET,
    GSM_RESET,
    GPRS_RESET,
    TRIGGER_RELAY,
    TRIGGER_DISCONNECT;

    public static byte[] generateCommand(Command... commands) {
        // Because the masks are OR-ed, order and duplicates make no difference, and calling with
        // no constants yields 0, which is four zero bytes.
        int mask = 0;
        for (Command command : commands) {
            mask = mask | command.toMask();
        }
        return toByteArray(mask);
    }

    public int toMask() {
        if (this == CENTRAL_LOCK_CLOSE) {
            return BleConstants.CAR_CONTROL_CMD_MASK_CENTRAL_LOCK_CLOSE;
        } else if (this == CENTRAL_LOCK_OPEN) {
            return BleConstants.CAR_CONTROL_CMD_MASK_CENTRAL_LOCK_OPEN;
        } else if (this == IMMOBILIZER_LOCK) {
            return BleConstants.CAR_CONTROL_CMD_MASK_IMMOBILIZER_LOCK;
        } else if (this == IMMOBILIZER_UNLOCK) {
            return BleConstants.CAR_CONTROL_CMD_MASK_IMMOBILIZER_UNLOCK;
        } else if (this == BLE_RESET) {
            return BleConstants.CAR_CONTROL_CMD_MASK_BLE_RESET;
        } else if (this == BOARD_RESET) {
            return BleConstants.CAR_CONTROL_CMD_MASK_BOARD_RESET;
        } else if (this == GPRS_RESET) {
            return BleConstants.CAR_CONTROL_CMD_MASK_GPRS_RESET;
        } else if (this == GSM_RESET) {
            return BleConstants.CAR_CONTROL_CMD_MASK_GSM_RESET;
        } else if (this == TRIGGER_RELAY) {
            return BleConstants.CAR_CONTROL_CMD_MASK_TRIGGER_RELAY;
        } else if (this == TRIGGER_DISCONNECT) {
            return BleConstants.CAR_CONTROL_CMD_MASK_TRIGGER_DISCONNECT;
        }
        // All ten constants are handled above, so no current constant reaches this fallback.
        return -1;
    }

    public static byte[] toByteArray(int value) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        // Little-endian puts the lowest byte first; for example, 258 (0x102) becomes 02 01 00 00.
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(value);
        return bb.array();
    }

    public byte[] toByteArray() {
        return toByteArray(this.toMask());
    }
}
