/*
 * Stand-in for the phone's Android Keystore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" that keeps its entries in memory, for as long as the JVM runs. Its generators
 * take a KeyGenParameterSpec and make the keys with the JDK's own providers: AES secret keys, EC
 * and RSA key pairs (the public key kept in a plain certificate holder); imported secret keys come
 * in as a KeyStore.SecretKeyEntry with any protection (KeyProtection).
 */
package io.glide.fieldagent.host

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.SignatureException
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory stand-in of the Android Keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
        put("KeyPairGenerator.EC", EcGenerator::class.java.name)
        put("KeyPairGenerator.RSA", RsaGenerator::class.java.name)
    }

    private class Entry(val key: Key, val certificate: Certificate?, val created: Date = Date())

    /** Holds a generated pair's public key, as the Keystore's self-signed certificate does. */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("AndroidKeyStore") {
        override fun getPublicKey() = key
        override fun getEncoded(): ByteArray = key.encoded
        /**
         * verify always throws and getEncoded gives the public key's encoding here, whereas the
         * Android Keystore hands out a self-signed X.509 certificate that verifies and encodes as
         * a certificate.
         */
        override fun verify(key: PublicKey) = throw SignatureException("Not signed")
        override fun verify(key: PublicKey, sigProvider: String) = throw SignatureException("Not signed")
        override fun toString() = "PublicKeyCertificate(${key.algorithm})"
    }

    companion object {
        private val entries = ConcurrentHashMap<String, Entry>()
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            entries[alias]?.certificate?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.certificate
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            // Only the chain's first certificate is kept, so a chain reads back as one
            // certificate; the Android Keystore keeps the whole chain.
            entries[alias] = Entry(key, chain?.firstOrNull())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw KeyStoreException("Encoded keys are not imported")
        /**
         * The Android Keystore accepts a lone trusted certificate and reports it as a certificate
         * entry; here that throws, and engineIsCertificateEntry is always false.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw KeyStoreException("Certificates alone are not kept")
        override fun engineSetEntry(alias: String, entry: KeyStore.Entry, protParam: KeyStore.ProtectionParameter?) {
            entries[alias] = when (entry) {
                is KeyStore.SecretKeyEntry -> Entry(entry.secretKey, null)
                is KeyStore.PrivateKeyEntry -> Entry(entry.privateKey, entry.certificate)
                else -> throw KeyStoreException("Unsupported entry: $entry")
            }
        }
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { it.value.certificate == cert }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("The key store is not written out")
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            // the entries live in memory
        }
    }

    class AesGenerator : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun engineGenerateKey(): SecretKey {
            val generator = KeyGenerator.getInstance("AES")
            generator.init(if (spec.keySize > 0) spec.keySize else 128)
            // The spec's purposes, modes and authentication are ignored and the key is an
            // exportable JDK key whose getEncoded gives its bytes; an Android Keystore key cannot
            // be exported and its getEncoded gives null.
            val key = generator.generateKey()
            entries[spec.keystoreAlias] = Entry(key, null)
            return key
        }
    }

    abstract class PairGenerator(private val algorithm: String) : KeyPairGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun generateKeyPair(): KeyPair {
            val generator = KeyPairGenerator.getInstance(algorithm)
            init(generator, spec)
            val pair = generator.generateKeyPair()
            entries[spec.keystoreAlias] = Entry(pair.private, PublicKeyCertificate(pair.public))
            return pair
        }

        abstract fun init(generator: KeyPairGenerator, spec: KeyGenParameterSpec)
    }

    class EcGenerator : PairGenerator("EC") {
        override fun init(generator: KeyPairGenerator, spec: KeyGenParameterSpec) =
            generator.initialize(spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1"))
    }

    class RsaGenerator : PairGenerator("RSA") {
        override fun init(generator: KeyPairGenerator, spec: KeyGenParameterSpec) =
            generator.initialize(if (spec.keySize > 0) spec.keySize else 2048)
    }
}
