/*
 * Encrypts and decrypts bytes with an AES-GCM key held in the Android Keystore under a fixed
 * alias, generating the key the first time an instance is built. encrypt returns Base64 of the
 * cipher's IV followed by ciphertext and tag. decrypt expects raw bytes in that layout, so callers
 * must Base64-decode first. Input that fails authentication under that layout is retried as whole
 * ciphertext under the iv field.
 */
package com.zenrimex.utilities

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.Key
import java.security.KeyStore
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec

class KeystoreCipher {
    private var keyStore: KeyStore? = null
    private val aesAlgorithm = "AES/ECB/PKCS7Padding"
    private val aesAlgorithmM = "AES/GCM/NoPadding"
    private val androidKeyStore = "AndroidKeyStore"
    private val keyAlias = "com.zenrimex.rsakey"
    private val rsaAlgorithm = "RSA/ECB/PKCS1Padding"
    private val prefAesKeyName = "AES_ENCRYPTED_KEY"
    private val iv = byteArrayOf(11.toByte(), 196.toByte(), 1.toByte(), 187.toByte(), 103.toByte(), 222.toByte(), 51.toByte(), 207.toByte(), 204.toByte(), 8.toByte(), 15.toByte(), 188.toByte())

    init {
        checkRSAKeyPair()
    }

    private fun checkRSAKeyPair() {
        val keyStore = KeyStore.getInstance(androidKeyStore)
        keyStore.load(null) //Load AndroidKeyStore, where keys are handled

        if (!keyStore.containsAlias(keyAlias)) {

            val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, androidKeyStore)

            // The key is limited to GCM with no padding, matching aesAlgorithmM.
            val keyGenSpec = KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(false)
                .build()

            keyGen.init(keyGenSpec)
            keyGen.generateKey()
        }
        this.keyStore = keyStore
    }

    /**
     * Construction always sets keyStore or throws, so afterwards this loads the key stored under
     * keyAlias.
     */
    fun getSecretKey(): Key? {
        if (keyStore != null) {
            return keyStore!!.getKey(keyAlias, null)
        }
        return null
    }

    fun encrypt(input: ByteArray): String? {
        val secretKey = getSecretKey()
        if (secretKey != null) {
            val aesCipher = Cipher.getInstance(aesAlgorithmM)
            // GCM must never reuse an IV under one key: the cipher picks a fresh one for each
            // value, and it is stored in front of the ciphertext
            aesCipher.init(Cipher.ENCRYPT_MODE, secretKey)
            val bytes = aesCipher.iv + aesCipher.doFinal(input)
            return Base64.encodeToString(bytes, Base64.DEFAULT)
        }
        return null
    }

    fun decrypt(encrypted: ByteArray): ByteArray? {
        val secretKey = getSecretKey()
        if (secretKey != null) {
            val aesCipher = Cipher.getInstance(aesAlgorithmM)
            return try {
                // The first iv.size (12) bytes are read as the IV and the rest as ciphertext plus
                // 128-bit tag, so 12 + n + 16 input bytes yield n plaintext bytes.
                aesCipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(128, encrypted, 0, iv.size))
                aesCipher.doFinal(encrypted, iv.size, encrypted.size - iv.size)
            } catch (e: AEADBadTagException) {
                // a value stored before the IV was kept with it was encrypted under the fixed iv
                aesCipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(128, iv))
                // If this attempt also fails, its AEADBadTagException reaches the caller; other
                // exceptions from the first attempt are not caught.
                aesCipher.doFinal(encrypted)
            }
        }
        return null
    }
}
