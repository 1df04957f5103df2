/*
 * Each operation answers with a fixed failure value instead of throwing. Tokens give TOKEN_ERROR,
 * verifications give false, and byte outputs give null. Kid lookups give KID_INVALID, and the list
 * of encryption algorithms is empty. Key generation and device-key storage only log an error, so
 * callers continue and meet these failure values later.
 */
package fr.pelderio.sop.vk.internal.security;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Secure Store for devices without the Android KeyStore (below API 23): it holds no key, so no
 * token is made, nothing is decoded or verified and no MAC is produced.
 */
public class SecureStoreNone extends SecureStore {
    private static final String TAG = "SecStoreNone";

    /**
     * Package-private: only code in this package can create this store.
     */
    SecureStoreNone() {
    }

    @Override
    public void generateSpKeyIfNeeded(int kid, Algo algo) {
        logError(TAG, "No key store: no key for " + algo);
    }

    @Override
    public String generateSpInfoToken(int kid, Algo algo, List<Algo> encs, Map<String, String> params) {
        return TOKEN_ERROR;
    }

    @Override
    public boolean verifyJws(String jws, String failureContext) {
        return false;
    }

    @Override
    public String generateSignedRequest(int kid, Algo algo, Map<String, String> payloadParams) {
        return TOKEN_ERROR;
    }

    @Override
    public byte[] decode(int kid, Algo enc_algo, byte[] in, int in_offset, int in_len) {
        return null;
    }

    @Override
    public void deleteDeviceKey(long deviceKeyId) {
    }

    @Override
    public void storeDeviceKey(long deviceKeyId, byte[] devicePrivateKey) {
        logError(TAG, "No key store: device key " + deviceKeyId + " not kept");
    }

    @Override
    public boolean verify(String carPuk, byte[] in, int inOffset, int inLen, int sigOffset, int sigLen) {
        return false;
    }

    @Override
    public byte[] generateMac(long deviceKeyId, byte[] in, int offset, int len, int macSize) {
        return null;
    }

    @Override
    public byte[] generateHash(String plainText) {
        return null;
    }

    @Override
    public Algo getSupportedSigAlgo() {
        return Algo.ALGO_SIG_EC_256;
    }

    @Override
    public List<Algo> getSupportedEncAlgos() {
        return Collections.emptyList();
    }

    @Override
    public int getKidFromSpInfoToken(String spInfoToken) {
        return KID_INVALID;
    }
}
