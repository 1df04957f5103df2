/*
 * Packs and unpacks little-endian integers at a given offset of a byte array, and picks
 * manufacturer data out of a scan record by trying codes in turn.
 */
package fr.pelderio.sop.vk.internal.ble;

import android.bluetooth.le.ScanResult;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class BleUtils {

    /**
     * Only the low 16 bits are written: 0x1234 at offset 0 gives data[0]=0x34 and data[1]=0x12.
     * The array needs two bytes from offset, or wrap throws.
     */
    public static void encode16bit(final int value, final byte[] data, final int offset) {
        ByteBuffer.wrap(data, offset, 2)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) value);
    }

    /**
     * The short is sign-extended, so bytes 0xFF 0xFF read as -1, not 65535.
     */
    public static int decode16bit(final byte[] data, final int offset) {
        return (int) ByteBuffer.wrap(data, offset, 2)
                .order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    public static void encode32bit(final int value, final byte[] data, final int offset) {
        ByteBuffer.wrap(data, offset, 4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(value);
    }

    public static int decode32bit(final byte[] data, final int offset) {
        return ByteBuffer.wrap(data, offset, 4)
                .order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * Returns the data for the first code present in the record, in array order; with none present
     * it returns an empty array, never null.
     */
    public static byte[] getFirstAvailableManufacturerData(final ScanResult scanResult, final int[] manufacturerCodes) {
        for (int code : manufacturerCodes) {
            final byte[] manufData = scanResult.getScanRecord().getManufacturerSpecificData(code);
            if (manufData != null) {
                return manufData;
            }
        }
        return new byte[0];
    }

    private BleUtils() {
        // empty
    }
}
