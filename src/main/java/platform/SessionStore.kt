/*
 * Stores one authorization as a JSON string under a single preferences key, using the shared
 * WalletJson converters, and load reads it back.
 */
package platform

import android.content.Context
import org.json.JSONObject
import seeker.model.AuthorizationCache
import seeker.model.AuthorizationResult

/** Keeps the last authorization in the app's SharedPreferences, so it outlives the module. */
internal class SessionStore(context: Context) : AuthorizationCache {
    private val preferences = context.getSharedPreferences("seeker_connect_session", Context.MODE_PRIVATE)

    override fun load(): AuthorizationResult? {
        // With nothing saved, load gives null. A stored entry without accounts, authToken or chain
        // makes the getters throw.
        val json = JSONObject(preferences.getString(KEY, null) ?: return null)
        return AuthorizationResult(
            accounts = accountsFrom(json.getJSONArray("accounts")),
            authToken = json.getString("authToken"),
            walletUriBase = json.stringOrNull("walletUriBase"),
            chain = json.getString("chain"),
            signInResult = signInFrom(json.optJSONObject("signInResult")),
        )
    }

    override fun save(result: AuthorizationResult) {
        // org.json drops keys put with null, so a missing walletUriBase or signInResult is left
        // out and load reads it back as null. Capabilities are not stored and come back as the
        // default.
        val json = JSONObject()
            .put("accounts", accountsJson(result.accounts))
            .put("authToken", result.authToken)
            .put("walletUriBase", result.walletUriBase)
            .put("chain", result.chain)
            .put("signInResult", signInJson(result.signInResult))
        // apply writes to disk in the background, but later reads in this process already see the
        // new value.
        preferences.edit().putString(KEY, json.toString()).apply()
    }

    override fun clear() {
        preferences.edit().remove(KEY).apply()
    }

    private companion object {
        const val KEY = "authorization"
    }
}
