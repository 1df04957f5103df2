package fr.pelderio.sop.vk.internal;

import android.util.Base64;
import android.util.Log;

import java.util.Arrays;

/**
 * Modèle pour les traitements sur les données issues d'un JWT
 *
 * @hide
 */
public class Jwt {
    /**
     * Fields stay null when absent: a 3-part token leaves encryptedKey and iv null, and a failed
     * decode leaves unset parts null.
     */
    private final static String TAG = "Jwt";

    /* JWT properties */
    private byte[] header;
    private byte[] payload;
    private byte[] signature;
    private byte[] encryptedKey; // Clé de chiffrement chiffrée
    private byte[] iv; // Initialization vector pour le chiffrement

    /**
     * Crée un JWT à partir d'un bloc de bytes
     *
     * @param jwt        Contenu du JWT en bytes
     * @param headerLen  Nombre de bytes de l'en-tête
     * @param payloadLen Nombre de bytes de la charge utile
     * @param sigLen     Nombre de bytes de la signature
     * @return Un modèle JWT
     */
    public static Jwt create(byte[] jwt, int headerLen, int payloadLen, int sigLen) {
        // The parts are laid out back to back in jwt. For example, lengths 10, 20 and 5 copy
        // ranges [0,10), [10,30) and [30,35). Arrays.copyOfRange pads with zeros past the end of
        // jwt, and throws if a start index exceeds its length.
        byte[] header = Arrays.copyOfRange(jwt, 0, headerLen);
        byte[] payload = Arrays.copyOfRange(jwt, headerLen, headerLen + payloadLen);
        byte[] signature = Arrays.copyOfRange(jwt, headerLen + payloadLen, headerLen + payloadLen + sigLen);
        return create(header, payload, signature);
    }

    /**
     * Crée un JWT à partir d'un modèle de données
     *
     * @param header    Tableau de bytes pour l'en-tête
     * @param payload   Tableau de bytes pour la charge utile
     * @param signature Tableau de bytes pour la signature
     * @return Un modèle JWT
     */
    public static Jwt create(byte[] header, byte[] payload, byte[] signature) {
        // The arrays are stored as given, so later changes by the caller show through the getters.
        Jwt jwt = new Jwt();
        jwt.header = header;
        jwt.payload = payload;
        jwt.signature = signature;
        return jwt;
    }

    /**
     * Only 3-part (signed) or 5-part (encrypted) tokens are read. Any other count returns a Jwt
     * whose fields are all null. If Base64 decoding fails, the parts decoded before the failure
     * stay set and the rest stay null.
     */
    public static Jwt decode(String encodedJwt) {
        Jwt jwt = new Jwt();
        // String.split drops trailing empty strings, so a token ending in '.' has one part fewer
        // and is rejected here.
        String[] parts = encodedJwt.split("\\.");
        if (parts.length == 3 || parts.length == 5) {
            try {
                int index = 0;
                jwt.header = Base64.decode(parts[index++], Base64.URL_SAFE);
                // The index order must match the 5-part layout, or payload and signature would be
                // read from the key and IV parts.
                if (parts.length == 5) {
                    // JWT chiffré: header, clé chiffrée, iv, payload, signature
                    jwt.encryptedKey = Base64.decode(parts[index++], Base64.URL_SAFE);
                    jwt.iv = Base64.decode(parts[index++], Base64.URL_SAFE);
                }
                jwt.payload = Base64.decode(parts[index++], Base64.URL_SAFE);
                jwt.signature = Base64.decode(parts[index++], Base64.URL_SAFE);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Cannot decode the JWT");
            }
        }
        return jwt;
    }

    private Jwt() {
    }

    /**
     * @return Tableau en bytes pour l'en-tête JWT
     */
    public byte[] getHeader() {
        return header;
    }

    /**
     * @return Tableau de bytes pour la charge JWT
     */
    public byte[] getPayload() {
        return payload;
    }

    /**
     * @return Tableau de bytes pour la signature JWT
     */
    public byte[] getSignature() {
        return signature;
    }

    /**
     * @return Tableau de bytes pour la clé de chiffrement associée au payload
     */
    public byte[] getEncryptedKey() {
        return encryptedKey;
    }

    /**
     * @return Tableau de bytes pour le vecteur associé à la clé de chiffrement du payload
     */
    public byte[] getIv() {
        return iv;
    }

    /**
     * The length getters return 0 for a missing part, so callers can size buffers without null
     * checks.
     */
    public int getHeaderLength() {
        return (this.header != null) ? this.header.length : 0;
    }

    public int getPayloadLength() {
        return (this.payload != null) ? this.payload.length : 0;
    }

    public int getSignatureLength() {
        return (this.signature != null) ? this.signature.length : 0;
    }

    public int getEncryptedKeyLength() {
        return (this.encryptedKey != null) ? this.encryptedKey.length : 0;
    }

    public int getIvLength() {
        return (this.iv != null) ? this.iv.length : 0;
    }

    /**
     *
     * @return {@code true} si le Jwt contient des informations du payload chiffrées
     */
    public boolean isEncrypted() {
        // Encryption is detected from the IV alone; encryptedKey may still be null.
        return (iv != null);
    }

    public byte[] getHash() {
        return new byte[0];
    }

    public String encode() {
        StringBuilder builder = new StringBuilder();
        builder
                .append(Base64.encodeToString(header, (Base64.URL_SAFE + Base64.NO_PADDING + Base64.NO_WRAP)))
                .append('.');
        // A null encryptedKey still yields an empty segment, keeping the 5-part layout that decode
        // expects.
        if (isEncrypted()) {
            if (encryptedKey != null) {
                builder.append(Base64.encodeToString(encryptedKey, (Base64.URL_SAFE + Base64.NO_PADDING + Base64.NO_WRAP)));
            }
            builder
                    .append('.')
                    .append(Base64.encodeToString(iv, (Base64.URL_SAFE + Base64.NO_PADDING + Base64.NO_WRAP)))
                    .append('.');
        }
        builder
                .append(Base64.encodeToString(payload, (Base64.URL_SAFE + Base64.NO_PADDING + Base64.NO_WRAP)))
                .append('.')
                .append(Base64.encodeToString(signature, (Base64.URL_SAFE + Base64.NO_PADDING + Base64.NO_WRAP)));
        return builder.toString();
    }
}
