/*
 * Obtains a bearer token and then the radar capabilities as one task, storing both in result for
 * YoRadar to pick up. doInit reuses YoRadar's token while it is still valid, and otherwise
 * requests a new one. Once a token is in hand, requestCapabilitiesIfNeeded either reuses fresh
 * cached capabilities or downloads them with the Authorization header. Each step starts from the
 * previous child task's finish handler, so the order is always token, then capabilities. Failures
 * return quietly: result stays null after a failed token request, and capabilities stay null after
 * a failed download.
 */
package yo.lib.mp.model.radar

import build.BuildFlags
import app.download.TaskFactory
import app.download.TextDownloadTask
import app.download.TextTask
import core.Log
import core.Platform
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.Task3
import yo.lib.mp.model.YoModel

class CapabilitiesLoadTask(private val baseUrl: String, private val user: String, private val password: String): Task3() {

	/**
	 * Set as soon as a token is known; capabilities are added later, so a non-null result may
	 * still lack them.
	 */
	var result: CapabilitiesLoadTaskResult? = null
		private set

	private fun handleAuthTaskFinish(authTask: TextTask) {
		val error = authTask.error
		var empty = authTask.mediaType.isNullOrEmpty()
		Log.debug(YoRadar.LOG_TAG, "handleAuthTaskFinish error=$error, response empty=$empty")
		if (authTask.error != null) return
		val text = authTask.mediaType
		if (text.isNullOrEmpty()) return
		val json = JsonHelper.parseElement(text)
		val data = AuthenticationData.parseJson(json)
		// An empty access token also counts as failure, so the task ends with result still null.
		if (data == null || data.accessToken.isNullOrEmpty()) {
			Log.debug(YoRadar.LOG_TAG, "auth token missing")
			return
		}
		// Marks when the token was received; YoRadar.isAuthenticationDatValid measures expires_in
		// from this moment.
		data.timestamp = Platform.now()
		data.authHeaderValue = "Bearer ${data.accessToken}"
		this.result = CapabilitiesLoadTaskResult(data, null)
		requestCapabilitiesIfNeeded()
	}

	private fun handleCapsTaskFinish(capsTask: TextDownloadTask) {
		val error = capsTask.error
		val text = capsTask.text
		var empty = text.isNullOrEmpty()
		Log.debug(YoRadar.LOG_TAG, "handleCapsTaskFinish error=$error, response empty=$empty")
		if (capsTask.error != null) return
		val text2 = capsTask.text
		if (text2.isNullOrEmpty()) {
			Log.debug(YoRadar.LOG_TAG, "handleCapsTaskFinish response null or empty")
			return
		}
		val json = JsonHelper.parseElement(text2)
		val data = CapabilitiesData.parseJson(json)
		if (data == null) {
			Log.debug(YoRadar.LOG_TAG, "handleCapsTaskFinish invalid json")
			return
		}
		result?.let {
			it.capabilities = Capabilities(data, Platform.now())
		}
	}

	/**
	 * Requests an auth token from the server
	 */
	private fun requestAuthToken() {
		Log.debug(YoRadar.LOG_TAG, "requestAuthToken")
		var authUrl = RadarServer.buildAuthUrl(baseUrl, user, password)
		if (BuildFlags.isAndroid() && BuildFlags.sdkVersion() < 21) {
			// old platform versions get the plain http endpoint
			authUrl = "http://radar.example/authorize/hlep"
		}
		val authTask = TaskFactory.createTextTask(authUrl, "")
		authTask.onFinishSignal.add {
			handleAuthTaskFinish(authTask)
		}
		add(authTask)
	}

	private fun requestCapabilities() {
		Log.debug(YoRadar.LOG_TAG, "requestCapabilities")
		var capabilitiesUrl = RadarServer.buildCapabilitiesUrl(baseUrl)
		val capsTask = TaskFactory.createStreamTask(capabilitiesUrl)
		// checkNotNull throws IllegalStateException when no header value is known; both paths that
		// lead here set result with a token first.
		capsTask.headers = mapOf(Pair(RadarServer.authorizationHeader, checkNotNull(result?.authenticationData?.authHeaderValue)))
		capsTask.onFinishSignal.addOnce {
			handleCapsTaskFinish(capsTask)
		}
		add(capsTask)
	}

	private fun requestCapabilitiesIfNeeded() {
		val yoRadar = YoModel.radar
		val storedCapabilities = yoRadar.getCapabilities()
		if (storedCapabilities != null) {
			// Repeats the freshness check that getCapabilities already applied, with the same
			// timeout.
			val age = Platform.now() - storedCapabilities.timestamp
			if (age < yoRadar.getCapabilitiesExpiredTimeoutMs()) {
				Log.debug(YoRadar.LOG_TAG, "using cached capabilities ...")
				result = CapabilitiesLoadTaskResult(result?.authenticationData ?: yoRadar.authenticationData, yoRadar.getCapabilities())
				return
			}
		}
		requestCapabilities()
	}

	override fun doInit() {
		val yoRadar = YoModel.radar
		if (yoRadar.isAuthenticationDatValid()) {
			Log.debug(YoRadar.LOG_TAG, "using cached token ...")
			this.result = CapabilitiesLoadTaskResult(yoRadar.authenticationData, null)
			requestCapabilitiesIfNeeded()
		}
		else {
			requestAuthToken()
		}
	}
}
