/*
 * Keeps per-id key pairs and HMAC device keys in the Android KeyStore and uses them for RSA
 * decryption, truncated HMAC-SHA256 tags, JWS signing and RSA signature checks. Key pairs are
 * created lazily by generateSpKeyIfNeeded under aliases built from the id and algorithm, so later
 * decoding, signing or export must use the same (kid, algo) pair. generateSpInfoToken turns stored
 * public keys into a JWK set and signs it through generateJws, whose kid header
 * getKidFromSpInfoToken reads back. One keystore handle loaded in the constructor is shared by
 * every method, most public methods being synchronized on the instance. Many failures are logged
 * and turned into null, false or a placeholder token instead of being thrown.
 */
package fr.pelderio.sop.vk.internal.security;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;
import android.util.Log;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import net.minidev.json.JSONObject;

/**
 * Secure Store backed by the Android KeyStore. It has two purposes:<br>
 * - Store keys used for the security protocol<br>
 * - Provide security primitives (crypto and encoding) for the security protocol
 */
public class SecureStoreAndroidM extends SecureStore {
	/**
	 * Passed both to KeyStore.getInstance and to KeyPairGenerator.getInstance, so generated pairs
	 * land in the same store that is later read.
	 */
	private static final String KEY_STORE_PROVIDER = "AndroidKeyStore";
	/**
	 * The numeric id is appended directly, e.g. id 42 gives this prefix followed by "42".
	 */
	private static final String DEVICE_KEY = "fr.pelderio.sop.vk.M.DEVICE_KEY.";
	private static final String SMARTPHONE_KEY = "fr.pelderio.sop.vk.M.SMARTPHONE_KEY.";
	private static final String RSA_SIG_ALGO = "SHA256withRSA";
	/**
	 * Used to wrap stored device keys, to run the Mac, and advertised as the "mac" member of the
	 * info token.
	 */
	private static final String MAC_ALGO = "HmacSHA256";
	private static final String TAG = "SecStoreAnM";

	// These are the algos supported for enc
	private static final Algo[] ENC_ALGOS = new Algo[] { Algo.ALGO_ENC_RSA_2048_PKCS1v5, Algo.ALGO_ENC_EC_256 };
	// This is the algo used for sign
	private static final Algo SIG_ALGO = Algo.ALGO_SIG_EC_256;

	private final Context mContext;
	/**
	 * Loaded once in the constructor; it is set to null only just before the constructor throws,
	 * so any built instance holds a loaded store.
	 */
	private KeyStore mKeyStore;

	private static String getDeviceKeyAlias(long id) {
		return DEVICE_KEY + id;
	}

	/**
	 * Example: id 7 with an algo whose toString gives X yields this prefix plus "7.X"; keys of
	 * different algorithms under one id thus get different aliases as long as their names differ.
	 */
	private static String getSmartphoneKeyAlias(long id, Algo enc_algo) {
		return SMARTPHONE_KEY + String.valueOf(id) + "." + enc_algo.toString();
	}

	/**
	 * Loading with null initialises the provider-backed store; any failure is logged and rethrown
	 * as RuntimeException, so construction either yields a usable store or fails.
	 */
	SecureStoreAndroidM(Context context) {
		mContext = context;
		try {
			mKeyStore = KeyStore.getInstance(KEY_STORE_PROVIDER);
			// Instantiate the keyStore, do not pass credentials to it (we do not need it)
			mKeyStore.load(null);
		} catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
			mKeyStore = null;
			logError(TAG, "Cannot initialize android KeyStore: " + e);
			throw new RuntimeException("Cannot instantiate SecStoreAnM");
		}
	}

	@Override
	synchronized public void generateSpKeyIfNeeded(int kid, Algo enc_algo) {
		String alias = getSmartphoneKeyAlias(kid, enc_algo);
		try {
			// Generates only when the alias is absent, so an existing pair is reused and its
			// public key stays stable across calls; a KeyStore error is logged and nothing is
			// generated.
			if (!mKeyStore.containsAlias(alias)) {
				Log.w(TAG, "No key with alias:" + alias);
				generateSpKey(kid, enc_algo);
			}
		} catch (KeyStoreException e) {
			logError(TAG, "generateSpKeyIfNeeded: " + e);
		}
	}

	@Override
	synchronized public byte[] decode(int kid, Algo enc_algo, byte[] in, int offset, int len) {
		// Only RSA algorithms pass because decryption runs a Cipher on the stored private key; the
		// EC entry listed in ENC_ALGOS is rejected here.
		if (enc_algo != Algo.ALGO_ENC_RSA_2048_PKCS1v5 && enc_algo != Algo.ALGO_ENC_RSA_2048_OAEP) {
			throw new IllegalArgumentException(enc_algo + " is not supported");
		}

		byte[] res = null;
		try {
			// A missing alias gives null, which fails the instanceof check and leaves res null.
			Key privateKey = mKeyStore.getKey(getSmartphoneKeyAlias(kid, enc_algo), null);
			if (privateKey instanceof PrivateKey) {
				// The transformation comes from enc_algo.algo, while the key was created in
				// generateSpKey with the padding from enc_algo.enc_padding.
				Cipher decCipher = Cipher.getInstance(enc_algo.algo);
				decCipher.init(Cipher.DECRYPT_MODE, privateKey);
				// Only in[offset, offset+len) is decrypted; any crypto failure lands in the catch,
				// which logs offset and len and returns null.
				res = decCipher.doFinal(in, offset, len);
			} else{
				Log.w(TAG, "Not an instance of a PrivateKeyEntry");
			}
		} catch (KeyStoreException | NoSuchAlgorithmException |
					UnrecoverableEntryException | NoSuchPaddingException |
					BadPaddingException | IllegalBlockSizeException |
					InvalidKeyException e) {
			logError(TAG, "decode: " + e);
			Log.e(TAG, "offset: " + offset + " len: " + len);
		}
		return res;
	}

	@Override
	synchronized public boolean verify(String carPuk, byte[] in, int inOffset, int inLen, int sigOffset, int sigLen) {
		JWK puk;
		try {
			// carPuk is JWK JSON text whose key type selects the verifier; unparsable text returns
			// false before any verification.
			puk = JWK.parse(carPuk);
		} catch (ParseException e) {
			logError(TAG, "carPuk jwk parse error: " + e);
			return false;
		}

		if (puk instanceof RSAKey) {
			return verifyRSA((RSAKey)puk, in, inOffset, inLen, sigOffset, sigLen);
		} else if (puk instanceof ECKey) {
			return verifyEC((ECKey)puk, in, inOffset, inLen, sigOffset, sigLen);
		}

		// Any other JWK type, such as an octet key, is reported and rejected.
		logError(TAG, "carPuk format not supported");
		return false;
	}

	@Override
	synchronized public boolean verifyJws(String jws, String failureContext){
		return false;
	}

	@Override
	synchronized public void storeDeviceKey(long id, byte[] deviceKey) {
		try {
			// Wrap the raw device key bytes as an HMAC key
			SecretKey sk = new SecretKeySpec(deviceKey, MAC_ALGO);
			// The alias depends on the id alone, so storing again for the same id replaces the
			// earlier key; the protection allows signing, the purpose a Mac operation uses.
			mKeyStore.setEntry(getDeviceKeyAlias(id),
					new KeyStore.SecretKeyEntry(sk),
					new KeyProtection.Builder(KeyProperties.PURPOSE_SIGN).build());
			Log.i(TAG, "Device key for " + id + " successfully added!");
		} catch (KeyStoreException e) {
			logError(TAG, "storeDeviceKey: " + e);
		}
	}

	@Override
	synchronized public void deleteDeviceKey(long id) {
		try {
			mKeyStore.deleteEntry(getDeviceKeyAlias(id));
			Log.i(TAG, "Device key for " + id + " successfully deleted!");
		} catch (KeyStoreException e) {
			logError(TAG, "deleteDeviceKey: " + e);
		}
	}

	@Override
	synchronized public byte[] generateMac(long id, byte[] in, int offset, int len, int macSize) {
		byte[] res = null;
		try {
			// Reads the key written by storeDeviceKey for the same id; if there is none, res stays
			// null and null is returned.
			Key secretKey = mKeyStore.getKey(getDeviceKeyAlias(id), null);
			if (secretKey instanceof SecretKey) {
				Mac mac = Mac.getInstance(MAC_ALGO);
				mac.init(secretKey);
				mac.update(in, offset, len);
				res = mac.doFinal();
			} else {
				Log.w(TAG, "Not an instance of a SecretKeyEntry");
			}
		} catch (KeyStoreException | NoSuchAlgorithmException |
				UnrecoverableEntryException | InvalidKeyException e) {
			logError(TAG, "generate mac: " + e);
		}

		// HMAC-SHA256 yields 32 bytes and macSize truncates them, e.g. macSize 8 keeps bytes 0 to
		// 7; copyOfRange pads with zeros above 32 and throws for a negative size.
		return (res == null) ? null : Arrays.copyOfRange(res, 0, macSize);
	}

	@Override
	synchronized public String generateSpInfoToken(int kid, Algo enc_algo, List<Algo> extraAlgos, Map<String, String> claims) {
		List<JWK> jwks = new ArrayList<>();
		// Caller claims become extra top-level members of the JWK set JSON, beside the key list.
		Map<String, Object> otherParams = new HashMap<>();
		if (claims != null) {
			otherParams.putAll(claims);
		}

		try {
			// Each algo needs a pair already generated for this kid; otherwise generateJwk throws
			// IllegalArgumentException, which the last catch turns into the placeholder.
			for (Algo algo: extraAlgos) {
				jwks.add(generateJwk(kid, algo));
			}
			// enc_algo is added in the last position of the list
			jwks.add(generateJwk(kid, enc_algo));
			// Put after the claims, so it overrides a claim with the same name.
			otherParams.put("mac", MAC_ALGO);
			JWKSet spPukSet = new JWKSet(jwks, otherParams);
			// The set is signed with the enc_algo private key, e.g. RS256 for an RSA enc_algo, and
			// the header carries kid.
			return generateJws(kid, enc_algo, spPukSet.toJSONObject());
		} catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
			logError(TAG, "generateSpInfoToken (keystore): " + e);
		} catch (JOSEException e) {
			logError(TAG, "generateSpInfoToken (jwt): " + e);
        } catch (ClassCastException | IllegalArgumentException e) {
            logError(TAG, "generateSpInfoToken (privateKey): " + e);
        }
		// Reached after any caught failure, so callers always get a non-null string.
		return "<empty token due to nested exception>";
	}

	@Override
	synchronized public String generateSignedRequest(int kid, Algo algo, Map<String, String> params) {
		// Each param becomes a string member of the signed JSON payload.
		JSONObject json = new JSONObject(params);
		try {
			return generateJws(kid, algo, json);
		} catch (JOSEException | UnrecoverableEntryException | NoSuchAlgorithmException | KeyStoreException e) {
			logError(TAG, "generateSignedRequest: " + e);
		}
		return "<empty token due to nested exception>";
	}

	@Override
	public byte[] generateHash(String in) {
		byte[] res = null;
		try {
			// getBytes uses the platform default charset, so the digest of non-ASCII input depends
			// on it.
			MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
			sha256Digest.reset();
			res = sha256Digest.digest(in.getBytes());
		} catch (NoSuchAlgorithmException e) {
			logError(TAG, "generateHash: " + e);
		}
		return res;
	}

	@Override
	public List<Algo> getSupportedEncAlgos() {
		// Fixed-size list backed by the static array.
		return Arrays.asList(ENC_ALGOS);
	}

	@Override
	public Algo getSupportedSigAlgo() {
		return SIG_ALGO;
	}

	private void generateSpKey(long id, Algo algo) {
		Calendar start = Calendar.getInstance();
        // validity dates are computed but not applied to the key spec
		Calendar end = Calendar.getInstance();
		end.add(Calendar.YEAR, 99);
		try {
			// The spec uses the same alias that later lookups build; SHA-256 and SHA-512 digests
			// are allowed for every generated key.
			KeyGenParameterSpec.Builder specBuilder = new KeyGenParameterSpec.Builder(
					getSmartphoneKeyAlias(id, algo), algo.purpose)
					.setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512);
			// A zero key_size leaves the provider default size.
			if (algo.key_size != 0) {
				specBuilder.setKeySize(algo.key_size);
			}
			if (algo.enc_padding != null) {
				specBuilder.setEncryptionPaddings(algo.enc_padding);
			}
			if (algo.ec_curve_name != null) {
				// EC pairs get their curve by name, which generateJws and generateJwk later
				// compare against secp256r1.
				specBuilder.setAlgorithmParameterSpec(new ECGenParameterSpec(algo.ec_curve_name));
			}

			KeyPairGenerator kpg = KeyPairGenerator.getInstance(algo.kg_name, KEY_STORE_PROVIDER);
			kpg.initialize(specBuilder.build());
			// The returned pair is discarded: the provider stores it under the alias and later
			// calls reach it through mKeyStore. Failures are only logged, so lookups afterwards
			// find no entry.
			kpg.generateKeyPair();
		} catch (NoSuchAlgorithmException | NoSuchProviderException |
				InvalidAlgorithmParameterException e) {
			logError(TAG, "generateSpKey: " + e);
		}
	}

	@Override
	public int getKidFromSpInfoToken(String token) {
		JWSObject jws = null;
		try {
			jws = JWSObject.parse(token);
		} catch (ParseException e) {
			Log.e(TAG, "Cannot parse spInfoToken: " + e);
		}
		// generateJws writes the kid as the decimal key index; an unparsable token gives
		// KID_INVALID, while a missing or non-numeric kid makes parseInt throw.
		return (jws != null) ? Integer.parseInt(jws.getHeader().getKeyID()) : KID_INVALID;
	}

	private String generateJws(int keyIdx, Algo algo, JSONObject json) throws JOSEException, UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException {
		// Instantiate a signer from the requested key.
		Key privateKey = mKeyStore.getKey(getSmartphoneKeyAlias(keyIdx, algo), null);
		// A missing or non-private entry yields the placeholder string instead of an exception.
		if (privateKey == null || !(privateKey instanceof PrivateKey))
			return "<empty token due to nested exception>";

		JWSHeader jwsHeader;
		JWSSigner signer;
		// The key type picks the JWS algorithm: RSA keys sign with RS256, P-256 EC keys with
		// ES256; keyIdx goes into the kid header so getKidFromSpInfoToken can recover it.
		if ("RSA".equals(algo.kg_name)) {
			signer = new RSASSASigner((PrivateKey)privateKey);
			jwsHeader = new JWSHeader.Builder(JWSAlgorithm.RS256)
					.keyID(String.valueOf(keyIdx)).build();
		} else if ("EC".equals(algo.kg_name) && "secp256r1".equals(algo.ec_curve_name)) {
			signer = new ECDSASigner((PrivateKey)privateKey, Curve.P_256);
			jwsHeader = new JWSHeader.Builder(JWSAlgorithm.ES256)
					.keyID(String.valueOf(keyIdx)).build();
		} else {
			logError(TAG, "Key algo not supported for " + algo);
			return "<empty token due to nested exception>";
		}

		JWSObject jwsObject = new JWSObject(jwsHeader, new Payload(json));
		jwsObject.sign(signer);
		return jwsObject.serialize();
	}

	private JWK generateJwk(int kid, Algo algo) throws KeyStoreException {
		PublicKey pubKey = getPublicKey(kid, algo);
		if (pubKey == null) {
			throw new IllegalArgumentException("Missing/Invalid key for:" + getSmartphoneKeyAlias(kid, algo));
		}
		JWK jwk;
		if ("RSA".equals(algo.kg_name)) {
			RSAKey.Builder jwkBuilder = new RSAKey.Builder((RSAPublicKey) pubKey);
			// A purpose with encrypt or decrypt bits marks the key for encryption even if it can
			// also sign; a purpose with neither set of bits leaves "use" unset.
			if ((algo.purpose & (KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)) != 0) {
				jwkBuilder.keyUse(KeyUse.ENCRYPTION);
			} else if ((algo.purpose & (KeyProperties.PURPOSE_VERIFY | KeyProperties.PURPOSE_SIGN)) != 0) {
				jwkBuilder.keyUse(KeyUse.SIGNATURE);
			}
			jwk = jwkBuilder.build();
		} else if ("EC".equals(algo.kg_name) && "secp256r1".equals(algo.ec_curve_name)){
			ECKey.Builder jwkBuilder = new ECKey.Builder(Curve.P_256, (ECPublicKey)pubKey);
			if ((algo.purpose & (KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)) != 0) {
				jwkBuilder.keyUse(KeyUse.ENCRYPTION);
			} else if ((algo.purpose & (KeyProperties.PURPOSE_VERIFY | KeyProperties.PURPOSE_SIGN)) != 0) {
				jwkBuilder.keyUse(KeyUse.SIGNATURE);
			}
			jwk = jwkBuilder.build();
		} else {
			throw new IllegalArgumentException("Do not support key:" + algo);
		}
		return jwk;
	}

	private PublicKey getPublicKey(int kid, Algo algo)
			throws KeyStoreException {
		PublicKey pubKey = null;
		// The public key is read from the certificate the keystore keeps with the generated pair;
		// no certificate means no pair under this alias, and null is returned.
		Certificate cert = mKeyStore.getCertificate(getSmartphoneKeyAlias(kid, algo));
		if (cert != null) {
			pubKey = cert.getPublicKey();
		} else {
			Log.i(TAG, "No certificate for alias key: " + getSmartphoneKeyAlias(kid, algo));
		}
		return pubKey;
	}

	/**
	 * Implementation of the RSA signature verification
	 * @param puk The public key
	 * @param in The input, also holding the signature
	 * @param inOffset The offset of the input
	 * @param inLen The size of the input
	 * @param sigOffset The signature offset
	 * @param sigLen The signature len
	 * @return true if verification succeeded, false otherwise
	 */
	private boolean verifyRSA(RSAKey puk, byte[] in, int inOffset, int inLen, int sigOffset, int sigLen) {
		boolean verified = false;
		try {
			// Always SHA-256 with PKCS#1 v1.5 padding, whatever the RSA key size.
			Signature sigVerifyer = Signature.getInstance(RSA_SIG_ALGO);
			sigVerifyer.initVerify(puk.toRSAPublicKey());
			sigVerifyer.update(in, inOffset, inLen);
			// The signature is read from the same array at sigOffset, separate from the signed
			// range; any exception leaves verified false.
			verified = sigVerifyer.verify(in, sigOffset, sigLen);
		} catch (NoSuchAlgorithmException | InvalidKeyException | JOSEException | SignatureException e) {
			logError(TAG, "verifyRSA: " + e);
		}
		return verified;
	}

	/**
	 * ECDSA signature verification, not implemented: always fails.
	 * @param puk The public key
	 * @param in The input, also holding the signature
	 * @param inOffset The offset of the input
	 * @param inLen The size of the input
	 * @param sigOffset The signature offset
	 * @param sigLen The signature len
	 * @return always false
	 */
	private boolean verifyEC(ECKey puk, byte[] in, int inOffset, int inLen, int sigOffset, int sigLen) {
		Log.e(TAG, "verifyEC: not implemented");
        return false;
	}
}
