/*
 * Keeps the user's email and password in EncryptedSharedPreferences, which encrypts both the keys
 * and the values with a master key. The constructor opens the store once, and each property then
 * reads or writes it directly. Assigning null removes the entry instead of storing null.
 */
package io.glide.fieldagent.util

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class Preferences(context: Context) {
	
	private val sharedPreferences: SharedPreferences
	
	init {
		// The key is built under the default alias with AES256-GCM, so every instance opens the
		// same store with the same key.
		val encryptedMasterKey = MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
			.setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
			.build()
		
		sharedPreferences = EncryptedSharedPreferences.create(
			context,
			"FIELD_AGENT_PREFERENCES",
			encryptedMasterKey,
			EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
			EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
		)
	}
	var email: String?
		get() = sharedPreferences.getString(PreferencesKey.Email.toString(), null)
		set(email) {
			sharedPreferences.edit {
				// The elvis branch runs only when email is null, because putString returns a
				// non-null editor.
				email?.let { putString(PreferencesKey.Email.toString(), it) } ?: remove(PreferencesKey.Email.toString())
			}
		}
	
	var password: String?
		get() = sharedPreferences.getString(PreferencesKey.Password.toString(), null)
		set(password) {
			sharedPreferences.edit {
				password?.let { putString(PreferencesKey.Password.toString(), it) } ?: remove(PreferencesKey.Password.toString())
			}
		}
}
