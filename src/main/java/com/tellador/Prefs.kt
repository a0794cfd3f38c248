/*
 * Keeps the auth token in the private "user" preferences file and the GCM token in the default
 * preferences, each read and written through a property. initPrefs must run before either property
 * is touched, because the lateinit files stay unset until then and any access throws.
 */
package com.tellador

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

object Prefs {
    private lateinit var user: SharedPreferences
    private lateinit var prefs: SharedPreferences
    private lateinit var appPrefs: SharedPreferences

    private var authKey = "auth"
    private var gcmTokenKey = "gcm_token"
    private val votedMixtapesKey = "votedMixtapes"
    private val sentFeedbackKey = "sent_feedback"
    private val dlSincePromptKey = "dl_since_prompt"
    private val lastPromptKey = "last_prompt"

    fun initPrefs(context: Context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context)
        user = context.getSharedPreferences("user", Context.MODE_PRIVATE)
        appPrefs = context.getSharedPreferences("TellaDor", Context.MODE_PRIVATE)
    }

    var authToken: String?
        get() {
            return user.getString(authKey, null)
        }
        set(token) {
            // apply writes in the background, and putting null removes the key, so the getter
            // returns null afterwards.
            user.edit().putString(authKey, token).apply()
        }
    /**
     * A missing token and an empty string both count as absent.
     */
    fun hasAuthToken() = !authToken.isNullOrEmpty()

    var gcmToken: String?
        get() {
            return prefs.getString(gcmTokenKey, null)
        }
        set(token) {
            prefs.edit().putString(gcmTokenKey, token).apply()
        }
}
