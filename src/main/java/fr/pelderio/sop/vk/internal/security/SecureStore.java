package fr.pelderio.sop.vk.internal.security;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyProperties;
import android.util.Log;

import fr.pelderio.sop.vk.internal.kamereon.VkLog;

import java.util.List;
import java.util.Map;

/**
 * <p>Generates and use local secrets.
 * <p>Can generate, use and verify JsonWebToken (JWT).
 * <p>Include support of EC (Eliptics Curves) and RSA (Rivest-Shamir-Adleman) key.
 */
public abstract class SecureStore {
    public static final String TOKEN_ERROR = "<empty token due to nested exception>";
    public static final int KID_INVALID = -1;

    public static final String JWT_MAC_CLAIM = "mac";

    private static volatile SecureStore sInstance;

    /**
     * Builds one process-wide instance on the first call. A context passed in later calls is
     * ignored. The application context is kept so the singleton does not hold a shorter-lived
     * Context.
     */
    public static SecureStore getInstance(Context context) {
        if (sInstance == null) {
            synchronized (SecureStore.class) {
                if (sInstance == null) {
                    // Below API 23 (M), SecureStoreNone is used instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        sInstance = new SecureStoreAndroidM(context.getApplicationContext());
                    } else {
                        sInstance = new SecureStoreNone();
                    }
                }
            }
        }
        return sInstance;
    }

    /**
     * Package-private so only subclasses in this package can create instances.
     */
    SecureStore() {
    }

    /**
     * Check if the key exists in the SecureStore and create it if does not exists.
     * @param kid Id of the key
     */
    public void generateAllSpKeyIfNeeded(int kid) {
        List<Algo> encs = getSupportedEncAlgos();
        for (Algo enc : encs) {
            generateSpKeyIfNeeded(kid, enc);
        }
        generateSpKeyIfNeeded(kid, getSupportedSigAlgo());
    }

    abstract public void generateSpKeyIfNeeded(int kid, Algo algo);

    /**
     * Generate a JWS with the different public key and set to 'jwt' kid parameter.
     * @param kid Id of the key
     */
    public String generateSpInfoToken(int kid) {
        return generateSpInfoToken(kid, getSupportedSigAlgo(), getSupportedEncAlgos(), null);
    }

    /**
     * Generate a JWS with the different public key and set to 'jwt' kid parameter.
     * @param kid Id of the key
     */
    public String generateSpInfoToken(int kid, Map<String, String> params) {
        return generateSpInfoToken(kid, getSupportedSigAlgo(), getSupportedEncAlgos(), params);
    }

    abstract public String generateSpInfoToken(int kid, Algo algo, List<Algo> encs, Map<String, String> params);

    /**
     * Check the signature of a JWS.
     * @param jws JWS to be verified
     * @param failureContext Extra information on failure to be inserted in the log
     * @return true if the signature is correct
     */
    abstract public boolean verifyJws(String jws, String failureContext);

    /**
     * Sign the given payload params into a JWS, using the supported signature algorithm.
     * @param kid Id of the key
     * @param payloadParams key-value map of the params to add in the JWS payload
     * @return JWS string including header, payload and signature
     */
    public String generateSignedRequest(int kid, Map<String, String> payloadParams) {
        return generateSignedRequest(kid, getSupportedSigAlgo(), payloadParams);
    }

    abstract public String generateSignedRequest(int kid, Algo algo, Map<String, String> payloadParams);

    /**
     * Without an explicit algorithm, decoding uses RSA with PKCS#1 v1.5 padding.
     */
    public byte[] decode(int kid, byte[] in, int in_offset, int in_len) {
        return decode(kid, Algo.ALGO_ENC_RSA_2048_PKCS1v5, in, in_offset, in_len);
    }

    abstract public byte[] decode(int kid, Algo enc_algo, byte[] in, int in_offset, int in_len);

    abstract public void deleteDeviceKey(long deviceKeyId);

    abstract public void storeDeviceKey(long deviceKeyId, byte[] devicePrivateKey);

    abstract public boolean verify(String carPuk, byte[] in, int inOffset, int inLen, int sigOffset, int sigLen);

    abstract public byte[] generateMac(long deviceKeyId, byte[] in, int offset, int len, int macSize);

    abstract public byte[] generateHash(String plainText);

    abstract public Algo getSupportedSigAlgo();

    abstract public List<Algo> getSupportedEncAlgos();

    abstract public int getKidFromSpInfoToken(String spInfoToken);

    /**
     * Describes each key to generate: the key generator name, the keystore purpose and the
     * algorithm name. RSA keys set a size of 2048 and EC keys set 0 with a curve name instead. A
     * padding is given only for RSA decryption.
     */
    public enum Algo {
        ALGO_ENC_RSA_2048_OAEP("RSA", KeyProperties.PURPOSE_DECRYPT, 2048, "RSA/ECB/OAEPWithSHA-256AndMGF1Padding", KeyProperties.ENCRYPTION_PADDING_RSA_OAEP, null),
        ALGO_ENC_RSA_2048_PKCS1v5("RSA", KeyProperties.PURPOSE_DECRYPT, 2048, "RSA/ECB/PKCS1Padding", KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1, null),
        ALGO_ENC_EC_256("EC", KeyProperties.PURPOSE_DECRYPT, 0, "EC", null, "secp256r1"),
        ALGO_SIG_RSA_2048("RSA", KeyProperties.PURPOSE_SIGN, 2048, "SHA256withRSA", null, null),
        ALGO_SIG_EC_256("EC", KeyProperties.PURPOSE_SIGN, 0, "SHA256withECDSA", null, "secp256r1");

        public final String kg_name;
        public final int purpose;
        public final int key_size;
        public final String algo;
        public final String enc_padding;
        public final String ec_curve_name;

        Algo(String kg_name, int cipher_purpose, int key_size, String algo, String enc_padding, String ec_curve_name) {
            this.kg_name = kg_name;
            this.purpose = cipher_purpose;
            this.key_size = key_size;
            this.algo = algo;
            this.enc_padding = enc_padding;
            this.ec_curve_name = ec_curve_name;
        }
    }

    /**
     * The tag is put into the message as "[tag]msg" because every pending entry has the same
     * "SecStoreError" type.
     */
    protected void logError(String tag, String msg) {
        Log.e(tag, msg);
        // Also queue the error as a pending log
        VkLog.addPendingLog("SecStoreError", "[" + tag + "]" + msg);
    }
}
