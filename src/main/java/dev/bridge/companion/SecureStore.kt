/*
 * Keeps one pairing record encrypted in private preferences under an AES-GCM key held in the
 * Android keystore. save turns the pairing into JSON with its token blanked, encrypts it and
 * stores the ciphertext and IV side by side. load reverses that and returns null when nothing is
 * stored or any step fails. Both reach the key through the same getter, so the key is created on
 * first use and reused afterwards.
 */
package dev.bridge.companion

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class SecureStore(context: Context) {
    private val prefs = context.getSharedPreferences("bridge-secure", Context.MODE_PRIVATE)
    private val alias = "bridge-device-credentials"

    /**
     * Looked up on every access and generated only when the alias is absent; if that keystore
     * entry is lost, earlier ciphertext no longer decrypts and load returns null.
     */
    private val key: SecretKey
        get() {
            val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            (store.getKey(alias, null) as? SecretKey)?.let { return it }
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            generator.init(KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build())
            return generator.generateKey()
        }

    fun save(pairing: Pairing) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // The token is blanked first, so it is never written to preferences.
        val data = cipher.doFinal(pairing.copy(token = "").json().toString().toByteArray())
        // IV and ciphertext go in one edit so they stay paired; commit writes synchronously, and a
        // false result makes check throw IllegalStateException.
        check(prefs.edit()
            .putString("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .putString("pairing", Base64.encodeToString(data, Base64.NO_WRAP))
            .commit()) { "Could not save pairing" }
    }

    fun load(): Pairing? {
        val encoded = prefs.getString("pairing", null) ?: return null
        return runCatching {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128,
                Base64.decode(prefs.getString("iv", ""), Base64.NO_WRAP)))
            val plain = cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP))
            Pairing.fromJSON(JSONObject(plain.decodeToString()))
        }.getOrNull()
    }

    /**
     * Removes every entry in these preferences but leaves the keystore key in place.
     */
    fun clear() = check(prefs.edit().clear().commit())
}
