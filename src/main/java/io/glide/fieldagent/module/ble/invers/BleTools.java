/*
 * Static helpers for the vehicle BLE link and the device checks around it. generateSafeCommand
 * signs a command by padding it to ten bytes and appending an HMAC-SHA1, cut to ten bytes,
 * computed over the command plus the vehicle's current challenge. divideArray splits a payload
 * into length-prefixed chunks of at most twenty bytes. decodeBase64 turns the session key and
 * token into bytes for these two helpers. The rest report Bluetooth, location and network state,
 * map a debug byte to an error name, and open the app's system settings page.
 */
package io.glide.fieldagent.module.ble.invers;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BleTools {

    /**
     * Only the first byte is read, and any value outside 0x01 to 0x06 gives null.
     */
    public static String interpretError(byte[] debugValue) {
        switch (debugValue[0]) {
            case 0x01:
                return "TOKEN_ERROR_TIMEOUT";
            case 0x02:
                return "TOKEN_ERROR_TIME_WINDOW";
            case 0x03:
                return "TOKEN_ERROR_HMAC";
            case 0x04:
                return "TOKEN_ERROR_QNR";
            case 0x05:
                return "TOKEN_ERROR_FORMATTING";
            case 0x06:
                return "TOKEN_ERROR_ACCESS_LEVEL";
        }
        return null;
    }

    /**
     * For example, a 4-byte command gets six zero bytes to reach ten, and those ten bytes plus the
     * challenge are signed with the session key. The 20-byte HMAC-SHA1 is then cut to its first
     * ten bytes, giving a 20-byte result of command followed by MAC. A command longer than ten
     * bytes makes the fill size negative, and that exception, like any other here, is caught and
     * logged, and null is returned.
     */
    public static byte[] generateSafeCommand(byte[] command, byte[] commandChallenge, byte[] base64DecodedSessionKey) {
        byte[] safeCommand = null;
        try {
            byte[] fill = new byte[10 - command.length];
            command = ByteBuffer.allocate(10)
                    .put(command)
                    .put(fill) // fill up with 00
                    .array();

            byte[] fullCommand = ByteBuffer.allocate(command.length + commandChallenge.length).put(command).put(commandChallenge).array();

            byte[] hmac = hmacSha1(fullCommand, base64DecodedSessionKey);

            // cut it to 10 bytes
            hmac = Arrays.copyOfRange(hmac, 0, 10);

            safeCommand = ByteBuffer.allocate(command.length + hmac.length).put(command).put(hmac).array();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return safeCommand;
    }

    private static byte[] hmacSha1(byte[] value, byte[] keyBytes) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
        SecretKeySpec key = new SecretKeySpec(keyBytes, "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(key);
        return mac.doFinal(value);
    }

    public static byte[] decodeBase64(String value) {
        return Base64.decode(value, Base64.DEFAULT);
    }

    /**
     * Each chunk carries up to 18 payload bytes behind a 2-byte prefix that holds the number of
     * bytes still left from that chunk onward, low byte first. For 40 bytes, chunks start at 0, 18
     * and 36, carry 18, 18 and 4 bytes, and have prefixes 40, 22 and 4. An empty source gives an
     * empty list.
     */
    public static List<byte[]> divideArray(byte[] source) {
        List<byte[]> result = new ArrayList<>();
        int start = 0;
        while (start < source.length) {
            int end = Math.min(source.length, start + 18);
            byte[] part = Arrays.copyOfRange(source, start, end);
            byte[] sizeInfo = new byte[2];
            sizeInfo[0] = (byte) ((source.length - start) & 0xFF);
            sizeInfo[1] = (byte) (((source.length - start) >> 8) & 0xFF);
            result.add(ByteBuffer.allocate(part.length + sizeInfo.length).put(sizeInfo).order(ByteOrder.LITTLE_ENDIAN).put(part).array());
            start += 18;
        }
        return result;
    }

    public static boolean isBluetoothEnabled() {
        try {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            return btAdapter != null && btAdapter.isEnabled();
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * A location permission must be granted, and then only the GPS provider is checked; a missing
     * service or any exception gives false.
     */
    public static boolean isLocationAuthorizedAndEnabled(Context context) {
        if (!isLocationPermissionGranted(context)) {
            return false;
        }

        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignore) {
            return false;
        }
    }

    public static boolean isLocationPermissionGranted(Context context) {
        boolean coarseLocationGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean fineLocationGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        return coarseLocationGranted || fineLocationGranted;
    }

    public static void openAppSettingsScreen(Context context) {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(i);
    }

    /**
     * A null context gives false; otherwise the result is true while the active network is
     * connected or connecting.
     */
    public static boolean verifyConnection(Context context) {
        if (context == null) {
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
