package platform

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import seeker.model.SeekerAccount
import seeker.model.SeekerSignInResult

// The JSON forms of accounts and sign-in results, shared by the wallet protocol and the session
// store. Bytes travel as base64 without line breaks.

internal fun bytesOf(text: String): ByteArray = Base64.decode(text, Base64.NO_WRAP)

internal fun textOf(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

/** A missing key and an explicit null both give null. */
internal fun JSONObject.stringOrNull(key: String): String? = if (isNull(key)) null else getString(key)

internal fun accountsFrom(array: JSONArray): List<SeekerAccount> = List(array.length()) { i ->
    val account = array.getJSONObject(i)
    SeekerAccount(
        address = account.getString("address"),
        publicKey = bytesOf(account.getString("publicKey")),
        label = account.stringOrNull("label"),
    )
}

internal fun accountsJson(accounts: List<SeekerAccount>): JSONArray = JSONArray().apply {
    accounts.forEach {
        put(JSONObject().put("address", it.address).put("publicKey", textOf(it.publicKey)).put("label", it.label))
    }
}

internal fun signInFrom(json: JSONObject?): SeekerSignInResult? = json?.let {
    SeekerSignInResult(
        address = it.getString("address"),
        publicKey = bytesOf(it.getString("publicKey")),
        signedMessage = bytesOf(it.getString("signedMessage")),
        signature = bytesOf(it.getString("signature")),
    )
}

internal fun signInJson(result: SeekerSignInResult?): JSONObject? = result?.let {
    JSONObject()
        .put("address", it.address)
        .put("publicKey", textOf(it.publicKey))
        .put("signedMessage", textOf(it.signedMessage))
        .put("signature", textOf(it.signature))
}
