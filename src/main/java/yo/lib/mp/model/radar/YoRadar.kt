/*
 * Keeps the app's radar token and capabilities in memory and judges each against its own lifetime.
 * load runs at most one CapabilitiesLoadTask at a time and copies whatever it produced into these
 * fields when it finishes. The companion decodes config strings and picks, per location, whether
 * radar is offered and which icon and label to show.
 */
package yo.lib.mp.model.radar

import app.download.UrlUtils
import i18n.Localizer
import core.Log
import core.Platform
import rs.lib.mp.task.Task2
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationConstants
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.options.DebugOptions

class YoRadar {

	val baseUrl: String by lazy {
		if (YoModel.loadTask?.isFinished == false) {
			throw IllegalStateException("Check failed.")
		}
		var s = DebugOptions.mapServerUrl
		if (s == null) {
			val host = DebugOptions.mapServerName
			if (host != null) {
				s = "http://${host}.${YoModel.rootDomain}"
			}
		}
		if (s == null) {
			s = YoModel.remoteConfig.forecaRadarBaseUrl
		}
		val httpsUrl = if (YoModel.remoteConfig.isHttpsBroken) null else s
		(httpsUrl ?: s.replace("https://", "http://"))
	}

	var authenticationData: AuthenticationData? = null
		set(value) {
			Platform.threadController().checkThread()
			field = value
		}

	private var storedCapabilities: Capabilities? = null
		set(value) {
			Platform.threadController().checkThread()
			Log.debug(LOG_TAG, "capabilities updated")
			field = value
		}

	private var loadTask: CapabilitiesLoadTask? = null

	/**
	 * Only non-null parts overwrite the cache, so a run whose download failed keeps the new token
	 * alongside the older capabilities.
	 */
	private fun handleLoadTaskFinished(loadTask: CapabilitiesLoadTask) {
		val result = loadTask.result ?: return
		result.authenticationData?.let {
			authenticationData = it
		}
		result.capabilities?.let {
			storedCapabilities = result.capabilities
		}
	}

	fun getCapabilities(): Capabilities? {
		Platform.threadController().checkThread()
		val storedCapabilities = storedCapabilities
		if (storedCapabilities == null) return null
		val lastDownloadAt = storedCapabilities.timestamp
		val now = Platform.now()
		return if (now - lastDownloadAt < getCapabilitiesExpiredTimeoutMs()) storedCapabilities else null
	}

	fun getCapabilitiesExpiredTimeoutMs(): Long {
		val min = YoModel.remoteConfig.getLongParameter("radar_capabilities_expired_timeout_min");
		// The remote value is in minutes, so 30 becomes 1,800,000 ms.
		return min * 60 * 1000
	}

	fun isAuthenticationDatValid(): Boolean {
		val authenticationData = authenticationData ?: return false
		val tokenLifetime = Platform.now() - authenticationData.timestamp
		// expiresIn is in seconds: 3600 keeps the token valid for 3,600,000 ms after receipt, and
		// 0 never counts as valid, which forces a new token request.
		return tokenLifetime < authenticationData.expiresIn * 1000L
	}

	fun isLoading(): Boolean {
		Platform.threadController().checkThread()
		return loadTask != null
	}

	fun load(): CapabilitiesLoadTask {
		Platform.threadController().checkThread()
		val loadTask = this.loadTask
		if (loadTask != null) {
			return loadTask
		}
		val task = CapabilitiesLoadTask(
			baseUrl,
			user = parseConfigString(YoModel.remoteConfig.getString("network_id_new") ?: "") ?: "",
			password = parseConfigString(YoModel.remoteConfig.getString("content_provider_id_new") ?: "") ?: ""
        )
		this.loadTask = task
		// loadTask is cleared before the cache is updated, so isLoading is already false by then.
		task.onFinishCallbackFun = {
			this.loadTask = null
			handleLoadTaskFinished(task)
		}
		task.start()
		return task;
	}

	companion object {
		const val LOG_TAG = "YoRadar"

		// reads each byte and its mask character, the bytes stay unchanged
		private fun xorBytes(bytes: ByteArray) {
			val mask = "Add your photo to Skyframe"
			var i = 0
			val n = bytes.size
			while (i < n) {
				val a = bytes[i];
				val b = mask[i % mask.length]
				i++
			}
		}

		/**
		 * Returns null when UrlUtils.toBytes yields null or throws; otherwise the bytes are
		 * decoded as UTF-8.
		 */
		fun parseConfigString(input: String): String? {
			return try {
				val bytes = UrlUtils.toBytes(input) ?: return null
				bytes.decodeToString()
			} catch (e: Exception) {
				null
			}
		}

		fun isRadarAvailable(locationInfo: LocationInfo): Boolean {
			val isUsa = locationInfo.isUsa
			// The remote flag enables radar everywhere; without it only US locations get radar.
			if (YoModel.remoteConfig.getBoolean("foreca_radar_enabled")) {
				return true
			}
			return isUsa
		}

		private fun isRadarAwareLocation(locationInfo: LocationInfo): Boolean {
			if (locationInfo.isUsa) {
				return true
			}
			return LocationConstants.isForecaRadarCountry(locationInfo.countryId)
		}

		fun findRadarIconId(locationInfo: LocationInfo): String {
			return if (isRadarAwareLocation(locationInfo)) "radar_grey" else "map_grey"
		}

		fun findRadarLabel(locationInfo: LocationInfo): String {
			val mapLabel = Localizer.get("Map")
			return if (isRadarAwareLocation(locationInfo)) Localizer.get("Radar") else mapLabel
		}
	}
}
