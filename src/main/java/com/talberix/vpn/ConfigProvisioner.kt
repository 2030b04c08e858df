package com.talberix.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.talberix.R
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.UUID
import javax.net.ssl.SSLException
import org.json.JSONException
import org.json.JSONObject

/**
 * Client for the panel API: registers this device, fetches the connection config and writes it
 * as the sing-box config file, redeems access codes and handles panel-account auth.
 *
 * Auth scheme: requests authenticate with the stored device token in an
 * `Authorization: Bearer <token>` header. In [provision], [deviceStatus] and [registerAccount] a
 * 401/404 clears the cached token, re-registers the device and retries once; a 403 on the config
 * fetch is reported as [ProvisionResult.NotAuthorized].
 */
object ConfigProvisioner {

    private const val BASE_URL = "https://api.vpn-panel.example"
    private const val REGISTER_PATH = "/api/devices/register"
    private const val CONFIG_PATH = "/api/connection/config"
    private const val REDEEM_PATH = "/api/codes/redeem"
    private const val STATUS_PATH = "/api/devices/me"
    // Panel-account endpoints. Register and logout send the device token; login does not
    // (it is how a device obtains its token).
    private const val AUTH_LOGIN_PATH = "/api/auth/login"
    private const val AUTH_LOGOUT_PATH = "/api/auth/logout"
    private const val AUTH_REGISTER_PATH = "/api/auth/register"

    private const val CONFIG_FILE_NAME = "singbox_config.json"
    private const val PREFS_NAME = "talberix"
    private const val KEY_DEVICE_IDENTIFIER = "device_identifier"
    private const val KEY_DEVICE_TOKEN = "device_token"

    private const val LOG_TAG = "TalbeRixApi"

    // ANDROID_ID value treated as unusable; a random UUID is used instead.
    private const val ANDROID_ID_KNOWN_BAD = "9774d56d682e549c"

    private const val REQUEST_TIMEOUT_MS = 15_000

    /**
     * UNAUTHORIZED covers both 401 and 404; both mean the stored token should be discarded.
     */
    private enum class FetchOutcome { SUCCESS, UNAUTHORIZED, FORBIDDEN, UNREACHABLE, FAILED }

    // Most recent transport failure, used to pick the error message shown to the user.
    @Volatile
    private var lastNetworkFailure: IOException? = null

    private fun recordNetworkFailure(path: String, error: IOException) {
        lastNetworkFailure = error
        Log.w(LOG_TAG, "Request to $path failed: ${error.javaClass.simpleName}: ${error.message}")
    }

    /** Whether the active network reports internet capability. */
    private fun hasUsableNetwork(context: Context): Boolean {
        // If the service is unavailable the check passes, so the message is chosen from the
        // recorded failure type instead.
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return true
        // With no active network the capabilities lookup gives null, which counts as no network.
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** Localized message describing the most likely transport failure. */
    private fun networkFailureMessage(context: Context): String {
        // A missing network takes precedence over the recorded exception type.
        if (!hasUsableNetwork(context)) return context.getString(R.string.vpn_error_no_network)
        // lastNetworkFailure is null until a transport failure is recorded; null falls to the
        // generic "unreachable" message.
        return context.getString(when (lastNetworkFailure) {
            is UnknownHostException -> R.string.vpn_error_dns_failed
            is SocketTimeoutException -> R.string.vpn_error_server_timed_out
            is SSLException -> R.string.vpn_error_tls_failed
            else -> R.string.vpn_error_server_unreachable
        })
    }

    /**
     * Call from a background thread. Reuses a stored device token if one exists; otherwise
     * registers and stores one. [protocol] is passed to the sing-box config builder;
     * [nodeId] is sent as a query parameter.
     */
    fun provision(
        context: Context,
        protocol: String = "auto",
        nodeId: String = "auto",
    ): ProvisionResult {
        // Only UNAUTHORIZED (HTTP 401 or 404) falls through to re-registration; FORBIDDEN,
        // UNREACHABLE and FAILED are returned as they are, so a 403 never triggers a new device
        // registration.
        existingToken(context)?.let { token ->
            val outcome = fetchConfig(context, token, protocol, nodeId)
            if (outcome != FetchOutcome.UNAUTHORIZED) return outcome.toResult(context)
            clearToken(context)
        }

        // Null here covers a transport error, a non-200/201 reply, malformed JSON or a reply
        // without a token. The message is picked from the latest recorded transport failure and
        // the current network state.
        val freshToken = registerDevice(context)
            ?: return ProvisionResult.Failure(networkFailureMessage(context))
        // The second fetch's outcome is returned directly, so there is at most one retry. A second
        // 401/404 becomes the "device not authorized" failure.
        return fetchConfig(context, freshToken, protocol, nodeId).toResult(context)
    }

    private fun FetchOutcome.toResult(context: Context): ProvisionResult = when (this) {
        FetchOutcome.SUCCESS -> ProvisionResult.Success
        FetchOutcome.UNAUTHORIZED ->
            ProvisionResult.Failure(context.getString(R.string.vpn_error_device_not_authorized))
        FetchOutcome.FORBIDDEN -> ProvisionResult.NotAuthorized
        FetchOutcome.UNREACHABLE ->
            ProvisionResult.Failure(networkFailureMessage(context))
        FetchOutcome.FAILED ->
            ProvisionResult.Failure(context.getString(R.string.vpn_error_config_load_failed))
    }

    /**
     * The device's account status: the raw `/api/devices/me` JSON body on HTTP 200, else null.
     */
    fun deviceStatus(context: Context): String? {
        val token = existingToken(context) ?: registerDevice(context) ?: return null
        val first = requestDeviceStatus(token)
        // A null result means a transport failure, which returns null without clearing the token.
        // Only 401/404 discard the token.
        if (first != null && (first.first == HttpURLConnection.HTTP_UNAUTHORIZED ||
                first.first == HttpURLConnection.HTTP_NOT_FOUND)) {
            // Token is dead server-side: clear, re-register, retry once.
            clearToken(context)
            val fresh = registerDevice(context) ?: return null
            return requestDeviceStatus(fresh)?.second
        }
        // Any other non-200 code yields a null body, the same as a transport failure from the
        // caller's view.
        return first?.second // Pair<code, body>, body null on non-200
    }

    /** GET /api/devices/me. Returns (httpCode, body) or null on network failure. */
    private fun requestDeviceStatus(token: String): Pair<Int, String?>? {
        val connection = open(STATUS_PATH)
        connection.requestMethod = "GET"
        connection.setRequestProperty("Authorization", "Bearer $token")
        return try {
            val code = connection.responseCode
            // The early return still runs the finally block, so the connection is always
            // disconnected.
            if (code != HttpURLConnection.HTTP_OK) return Pair(code, null)
            Pair(code, connection.inputStream.reader().buffered().use { it.readText() })
        } catch (_: IOException) {
            null
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Redeems an access code: POST /api/codes/redeem {"code":"..."} with the device token.
     * Returns the raw response body (success or error) or null on transport failure or when no
     * device token is stored.
     */
    fun redeemAccessCode(context: Context, code: String): String? {
        // Unlike provision, this never registers a device; with no stored token it returns null
        // without a request.
        val token = existingToken(context) ?: return null
        val connection = open(REDEEM_PATH)
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $token")
        return try {
            val body = JSONObject().apply { put("code", code) }
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            // errorStream can be null (for example when the error reply has no body), hence the
            // null-safe read.
            val stream = if (connection.responseCode in 200..299) connection.inputStream
                         else connection.errorStream
            stream?.reader()?.buffered()?.use { it.readText() }
        } catch (_: IOException) {
            null
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Registers a panel account for this device: POST /api/auth/register
     * {username, password, email?} with the device token. A token in a successful response is
     * stored. Returns the raw response body (success or error JSON) or null on transport failure;
     * 401/404 clears the device token, re-registers the device and retries once.
     */
    fun registerAccount(context: Context, username: String, password: String, email: String): String? {
        val token = existingToken(context) ?: registerDevice(context) ?: return null
        val first = postAccountRegistration(context, token, username, password, email)
        if (first != null && (first.first == HttpURLConnection.HTTP_UNAUTHORIZED ||
                first.first == HttpURLConnection.HTTP_NOT_FOUND)) {
            clearToken(context)
            val fresh = registerDevice(context) ?: return null
            // The retried result is returned as-is; there is no second retry.
            return postAccountRegistration(context, fresh, username, password, email)?.second
        }
        return first?.second // Pair<code, body>, null on transport failure
    }

    /** POST /api/auth/register. Returns (httpCode, body) or null on transport failure. */
    private fun postAccountRegistration(
        context: Context,
        token: String,
        username: String,
        password: String,
        email: String,
    ): Pair<Int, String?>? {
        val connection = open(AUTH_REGISTER_PATH)
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $token")
        return try {
            val body = JSONObject().apply {
                put("username", username)
                put("password", password)
                // An empty email is left out of the JSON rather than sent as an empty string.
                if (email.isNotEmpty()) put("email", email)
            }
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            val ok = code in 200..299
            val stream = if (ok) connection.inputStream else connection.errorStream
            val response = stream?.reader()?.buffered()?.use { it.readText() }
            // On success store the token the server returned, if any.
            if (ok && response != null) {
                // A 2xx body that is not JSON throws JSONException, so the method returns null
                // instead of the body.
                JSONObject(response).optString("token").takeIf { it.isNotEmpty() }
                    ?.let { saveToken(context, it) }
            }
            Pair(code, response)
        } catch (_: IOException) {
            null
        } catch (_: JSONException) {
            null
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Panel-account login: POST /api/auth/login {username, password, deviceIdentifier, deviceName}.
     * No Bearer auth. Returns the raw response body (success or error), or null on transport
     * failure. A token in a successful response is stored.
     */
    fun login(context: Context, username: String, password: String): String? {
        val connection = open(AUTH_LOGIN_PATH)
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        return try {
            val body = JSONObject().apply {
                put("username", username)
                put("password", password)
                // This may create and persist the identifier if none is stored yet.
                put("deviceIdentifier", deviceIdentifier(context))
                put("deviceName", Build.MODEL)
            }
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val response = stream?.reader()?.buffered()?.use { it.readText() }
            // On success store the token the server returned, if any.
            if (code in 200..299 && response != null) {
                JSONObject(response).optString("token").takeIf { it.isNotEmpty() }
                    ?.let { saveToken(context, it) }
            }
            response
        } catch (_: IOException) {
            null
        } catch (_: JSONException) {
            null
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Panel sign-out: POST /api/auth/logout with the device token and an empty JSON body.
     * Returns the raw response body (success or error), or null on failure or when no device
     * token is stored. A token in a successful response is stored.
     */
    fun logout(context: Context): String? {
        val token = existingToken(context) ?: return null
        val connection = open(AUTH_LOGOUT_PATH)
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $token")
        return try {
            // The body is the literal empty object "{}", sent as UTF-8.
            connection.outputStream.use { it.write("{}".toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val response = stream?.reader()?.buffered()?.use { it.readText() }
            if (code in 200..299 && response != null) {
                JSONObject(response).optString("token").takeIf { it.isNotEmpty() }
                    ?.let { saveToken(context, it) }
            }
            response
        } catch (_: IOException) {
            null
        } catch (_: JSONException) {
            null
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Request to the panel origin, with the device token when one is stored. Returns the raw
     * response body (success or error), or null on transport failure. [body] is the JSON request
     * body, or null for none.
     */
    fun apiRequest(context: Context, method: String, path: String, body: String?): String? {
        // With no stored token the request goes out without an Authorization header instead of
        // failing.
        val token = existingToken(context)
        // [path] is appended to BASE_URL as-is, so it must start with "/" and may carry its own
        // query string. open runs outside the try, so its exceptions reach the caller.
        val connection = open(path)
        connection.requestMethod = method
        if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
        }
        return try {
            // Content-Type and doOutput are set only when there is a body, matching this write.
            if (body != null) connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val stream = if (connection.responseCode in 200..299) connection.inputStream
                         else connection.errorStream
            stream?.reader()?.buffered()?.use { it.readText() }
        } catch (e: IOException) {
            // Remember the transport failure so the UI can show a reason.
            recordNetworkFailure(path, e)
            null
        } finally {
            connection.disconnect()
        }
    }

    private fun fetchConfig(
        context: Context,
        token: String,
        protocol: String,
        nodeId: String,
    ): FetchOutcome {
        // nodeId selects the target node; protocol is only used when building the sing-box config.
        val encodedNodeId = URLEncoder.encode(nodeId, Charsets.UTF_8.name())
        // URLEncoder uses form encoding, e.g. "node 1" becomes "node+1"; "auto" passes through
        // unchanged.
        val path = "$CONFIG_PATH?nodeId=$encodedNodeId"
        val connection = open(path)
        connection.requestMethod = "GET"
        connection.setRequestProperty("Authorization", "Bearer $token")
        return try {
            // HttpURLConnection caches the response code, so reading it again in the log line
            // below does not send a second request.
            when (connection.responseCode) {
                HttpURLConnection.HTTP_OK -> {
                    val config = connection.inputStream.reader().buffered().use { it.readText() }
                    val singBox = SingBoxConfigBuilder.build(
                        config,
                        VpnSettingsStore.current(context),
                        protocol,
                    )
                    // writeText replaces the whole file. An IOException from this write is caught
                    // below, recorded as a transport failure and reported as UNREACHABLE.
                    File(context.filesDir, CONFIG_FILE_NAME).writeText(singBox)
                    FetchOutcome.SUCCESS
                }
                HttpURLConnection.HTTP_FORBIDDEN -> FetchOutcome.FORBIDDEN
                // A 404 is treated like a 401: the token no longer maps to a device, so the caller
                // clears it and registers again.
                HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_NOT_FOUND ->
                    FetchOutcome.UNAUTHORIZED
                else -> {
                    Log.w(
                        LOG_TAG,
                        "Config fetch failed with HTTP ${connection.responseCode}",
                    )
                    FetchOutcome.FAILED
                }
            }
        } catch (e: IOException) {
            // The failure is logged under the bare path, without the nodeId query.
            recordNetworkFailure(CONFIG_PATH, e)
            FetchOutcome.UNREACHABLE
        } finally {
            connection.disconnect()
        }
    }

    private fun registerDevice(context: Context): String? {
        val connection = open(REGISTER_PATH)
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")

        return try {
            // The identifier is read inside the try so that the body write shares the same
            // IOException and JSONException handling.
            val deviceIdentifier = deviceIdentifier(context)
            writeRegistrationBody(connection, deviceIdentifier)
            when (val responseCode = connection.responseCode) {
                HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED -> {
                    val responseBody =
                        connection.inputStream.reader().buffered().use { it.readText() }
                    val deviceToken =
                        JSONObject(responseBody).optString("token").ifEmpty { null }
                    if (deviceToken != null) {
                        saveToken(context, deviceToken)
                        deviceToken
                    } else {
                        null
                    }
                }
                else -> {
                    // A non-2xx registration is logged only; it does not update
                    // lastNetworkFailure.
                    Log.w(LOG_TAG, "Device registration rejected with HTTP $responseCode")
                    null
                }
            }
        } catch (e: IOException) {
            recordNetworkFailure(REGISTER_PATH, e)
            null
        } catch (e: JSONException) {
            Log.w(LOG_TAG, "Device registration returned malformed JSON: ${e.message}")
            null
        } finally {
            connection.disconnect()
        }
    }

    @Throws(IOException::class, JSONException::class)
    private fun writeRegistrationBody(connection: HttpURLConnection, deviceIdentifier: String) {
        val payload = JSONObject().apply {
            put("deviceIdentifier", deviceIdentifier)
            put("deviceName", Build.MODEL)
        }.toString()
        connection.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
    }

    private fun open(path: String): HttpURLConnection {
        // openConnection does not connect; the connection is made at the first outputStream or
        // responseCode access, which is why callers set method and headers first.
        val connection = URL(BASE_URL + path).openConnection() as HttpURLConnection
        // The connect and read limits apply separately, each 15 s.
        connection.connectTimeout = REQUEST_TIMEOUT_MS
        connection.readTimeout = REQUEST_TIMEOUT_MS
        // Request Chinese-language responses.
        connection.setRequestProperty("Accept-Language", "zh")
        return connection
    }

    // Stable per-install identifier. It is stored in the app's own preferences on first use, so
    // ANDROID_ID is read only once; a random UUID replaces a blank or known-bad ANDROID_ID.
    private fun deviceIdentifier(context: Context): String {
        val prefs = prefs(context)
        // Once stored, the identifier is reused even if ANDROID_ID later changes.
        prefs.getString(KEY_DEVICE_IDENTIFIER, null)?.let { return it }

        val ssaid = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // Both a null or blank ANDROID_ID and the known-bad value get a random UUID, which is then
        // persisted below.
        val identifier = if (ssaid.isNullOrBlank() || ssaid == ANDROID_ID_KNOWN_BAD) {
            UUID.randomUUID().toString()
        } else {
            ssaid
        }
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // later reads in this process see the value.
        prefs.edit().putString(KEY_DEVICE_IDENTIFIER, identifier).apply()
        return identifier
    }

    /**
     * Null means no token has been stored yet or it was cleared after a 401/404.
     */
    private fun existingToken(context: Context): String? =
        prefs(context).getString(KEY_DEVICE_TOKEN, null)

    private fun saveToken(context: Context, token: String) {
        prefs(context).edit().putString(KEY_DEVICE_TOKEN, token).apply()
    }

    private fun clearToken(context: Context) {
        prefs(context).edit().remove(KEY_DEVICE_TOKEN).apply()
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
