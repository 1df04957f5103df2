/*
 * The entry names serve as storage keys through toString(), so renaming an entry leaves values
 * saved under the old name unreachable.
 */
package io.glide.fieldagent.util

internal enum class PreferencesKey {
	Email,
	Password
}
