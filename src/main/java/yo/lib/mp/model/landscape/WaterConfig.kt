/*
 * Holds the parameters of one water surface: waves, wind, reflection, color, projection and a set
 * of macro names. readJson fills them from a JSON node. It picks the flow direction from whichever
 * direction key is present, then applies a preset of wave and reflection numbers chosen by the
 * "type" string. computeProjection derives dirZ, angleX and biasY from the field of view, horizon
 * level and a height. setIceParameters overrides part of the preset for frozen water, and clone
 * builds a separate copy. The "near" preset reads dirZ, so calling computeProjection before
 * readJson changes which normal map it picks.
 */
package yo.lib.mp.model.landscape

import kotlin.math.atan
import kotlin.math.tan

import kotlinx.serialization.json.JsonElement

import collections.CollectionUtils

import math.MathUtils2

import geom.Vector2

import rs.lib.mp.json.JsonHelper

import core.Log

import d6.ColorHelper

class WaterConfig {
	enum class Type {
		NEAR, FAR, OCEAN
	}

	enum class FlowDirectionType {
		FREE, SEMICIRCLE, FIXED
	}

	var reflectionPercent = 1f
	var flowDirection = Vector2()
	var flowDirectionType = FlowDirectionType.FREE
	var type = Type.NEAR
	var horizonLevel: Float = 0.5f
	var useRealReflection = false
	var normals = "normal0.png"
	var angleX = 0f
	var camY = 0f
	var biasY = 0f
	var reflectionShift = 0f
	var dirZ = 0f
	var fresnelF0 = 0f
	var opacity = 0f
	var waveHeight = 0f
	var lengthyReflections = 0f
	var smoothReflections = 0f
	var smoothReflectionsMax = 0f
	var waterSpeed = 0f
	var waveFrequency = 1f
	var waterSpeedLf = 0.07f
	var lfWaveHeight = 0.1f
	var lfWaveFrequency = 0.1f
	var lfWaveChoppy = 0.25f
	var lfWindSpeed = 0f
	var windSpeed = 0f
	var unitsToMeters = 1f
	var allowFoam = true
	var fov = 90.0f

	/**
	 * RGBA with each channel in 0..1. Because it is lateinit, clone or any read throws until
	 * readJson or setIceParameters assigns it.
	 */
	lateinit var color: FloatArray

	var allowInteractive = true

	/**
	 * readJson only adds names and never removes them, so a second readJson keeps the earlier
	 * entries.
	 */
	var macros: MutableSet<String> = mutableSetOf()

	/**
	 * Copies each field. color gets a new array through copyOf, while macros and flowDirection are
	 * rebuilt through CollectionUtils.toMutableSet and the Vector2 constructor.
	 */
	fun clone(): WaterConfig {
		val result = WaterConfig()
		result.normals = this.normals
		result.angleX = this.angleX
		result.camY = this.camY
		result.biasY = this.biasY
		result.reflectionShift = this.reflectionShift
		result.dirZ = this.dirZ
		result.fresnelF0 = this.fresnelF0
		result.opacity = this.opacity
		result.waveHeight = this.waveHeight
		result.lengthyReflections = this.lengthyReflections
		result.smoothReflections = this.smoothReflections
		result.smoothReflectionsMax = this.smoothReflectionsMax
		result.waterSpeed = this.waterSpeed
		result.waterSpeedLf = this.waterSpeedLf
		result.waveFrequency = this.waveFrequency
		result.lfWaveHeight = this.lfWaveHeight
		result.lfWaveFrequency = this.lfWaveFrequency
		result.lfWaveChoppy = this.lfWaveChoppy
		result.lfWindSpeed = this.lfWindSpeed
		result.windSpeed = this.windSpeed
		result.allowFoam = this.allowFoam
		result.unitsToMeters = this.unitsToMeters
		result.color = this.color.copyOf()
		result.macros = CollectionUtils.toMutableSet(this.macros)
		result.fov = this.fov
		result.horizonLevel = this.horizonLevel
		result.flowDirection = Vector2(flowDirection)
		result.useRealReflection = this.useRealReflection
		result.reflectionPercent = this.reflectionPercent
		result.allowInteractive = this.allowInteractive
		result.type = this.type
		result.flowDirectionType = this.flowDirectionType
		return result
	}


	/**
	 * dirZ is 1/tan(fov/2), for example 1 at fov 90. angleX maps horizonLevel/height onto -1..1:
	 * height 1000 with horizonLevel 750 gives 0.5, and atan(0.5/1) gives angleX ≈ -26.57. biasY
	 * scales reflectionShift by the same height.
	 */
	fun computeProjection(height: Int) {
		val y = height.toFloat()
		dirZ = (1f / tan(MathUtils2.degToRad(fov * 0.5))).toFloat()
		angleX = MathUtils2.radToDeg(-atan((horizonLevel / y * 2 - 1) / dirZ).toDouble()).toFloat()
		biasY = reflectionShift / y
	}

	fun readJson(json: JsonElement) {
		// "type" is required, because a missing value fails the cast to String.
		val type = JsonHelper.getString(json, "type") as String
		fov = JsonHelper.getFloatOr(json, "cameraFieldOfViewDegrees", 90f)
		horizonLevel = JsonHelper.getFloatOr(json, "horizonLevel", 0.5f)
		camY = JsonHelper.getFloatOr(json, "cameraAltitudeMeters", 2f)
		reflectionShift = JsonHelper.getFloatOr(json, "reflectionShift", 0f)
		// A fraction of 0.3 gives 0.7 and turns real reflection on. The 0.999999 threshold below
		// means only a fraction near 0 leaves it off.
		reflectionPercent = 1f - JsonHelper.getFloatOr(json, "originalReflectionFraction", 0.0f)
		// The ocean key wins when both direction keys are present. The vector is (0,-1) rotated by
		// the negated angle.
		if (JsonHelper.containsKey(json, "oceanFlowDirectionDegrees")) {
			val direction = JsonHelper.getFloatOr(json, "oceanFlowDirectionDegrees", Float.NaN)
			flowDirection = Vector2(0f, -1f).rotate(-direction)
			flowDirectionType = FlowDirectionType.SEMICIRCLE
		} else if (JsonHelper.containsKey(json, "riverFlowDirectionDegrees")) {
			val direction = JsonHelper.getFloatOr(json, "riverFlowDirectionDegrees", Float.NaN)
			flowDirection = Vector2(0f, -1f).rotate(-direction)
			flowDirectionType = FlowDirectionType.FIXED
		} else {
			flowDirection = Vector2(0f)
			flowDirectionType = FlowDirectionType.FREE
		}
		allowInteractive = true
		useRealReflection = reflectionPercent < 0.999999f
		if (useRealReflection) {
			macros.add("USE_REAL_REFLECTION")
		}

		val colorHex = JsonHelper.getString(json, "color")
		if (colorHex != null) {
			// Takes red from bits 16–23, green from 8–15 and blue from 0–7, each divided by 255.
			// For example 0x3366cc becomes 0.2, 0.4, 0.8, and alpha is always 1. A missing color
			// gives opaque black.
			val color2 = ColorHelper.parseColor(colorHex, 0)
			color = floatArrayOf(((color2 shr 16) and 0xff)/255f, ((color2 shr 8) and 0xff)/255f, (color2 and 0xff)/255f, 1f)
		} else {
			color = floatArrayOf(0.0f, 0.0f, 0.0f, 1.0f)
		}
		// Each preset sets unitsToMeters and then divides camY by it. The default 2 m becomes 1
		// for near and about 0.267 for ocean and far. camY is re-read above, so repeated calls do
		// not compound the division. Only ocean adds a macro here.
		when (type) {
			"ocean" -> {
				this.type = Type.OCEAN
				normals = "normal11.png"
				fresnelF0 = 0.1f
				opacity = 0.85f
				lengthyReflections = 1f
				smoothReflections = 1f
				smoothReflectionsMax = 10f
				waterSpeed = 0.01f
				waveHeight = 0.3f
				waveFrequency = 1f
				windSpeed = 0.5f
				waterSpeedLf = 0.07f
				lfWaveHeight = 0.65f
				lfWaveFrequency = 0.15f
				lfWaveChoppy = 0.4f
				lfWindSpeed = 1.2f
				unitsToMeters = 7.5f
				camY /= unitsToMeters
				allowFoam = true
				macros.add("OCEAN")
			}
			"near" -> {
				this.type = Type.NEAR
				fresnelF0 = 0.0f
				opacity = 0.75f
				lengthyReflections = 1f
				smoothReflections = 1.5f
				smoothReflectionsMax = 4.5f
				waterSpeed = 0.008f
				waveHeight = 0.2f
				waveFrequency = 0.3f
				windSpeed = 1.0f
				waterSpeedLf = 0.07f
				lfWaveHeight = 0.65f
				lfWaveFrequency = 0.1f
				lfWaveChoppy = 0.45f
				lfWindSpeed = 0.7f
				// dirZ above 2.999 means a field of view of about 36.9° or less. A dirZ still at 0
				// because computeProjection has not run selects normal0.png.
				normals = if (dirZ > 2.999f) "normal02.png" else "normal0.png"

				unitsToMeters = 2f
				camY /= unitsToMeters
				allowFoam = true
			}
			"far" -> {
				this.type = Type.FAR
				normals = "normal1.png"
				fresnelF0 = 0.2f
				opacity = 0.8f
				lengthyReflections = 1f
				smoothReflections = 1f
				smoothReflectionsMax = 10f
				waterSpeed = 0.005f
				waveHeight = 0.33f
				waveFrequency = 1f
				windSpeed = 0.5f
				waterSpeedLf = 0.07f
				lfWaveHeight = 0.65f
				lfWaveFrequency = 0.15f
				lfWaveChoppy = 0.42f
				lfWindSpeed = 0.9f
				unitsToMeters = 7.5f
				camY /= unitsToMeters
				allowFoam = true
			}
			else -> {
				// An unknown type keeps the earlier preset fields, although fov, flow, reflection
				// and color are already overwritten.
				Log.error("Unknown water type: ${type}")
			}
		}
	}

	/**
	 * Changes only the listed fields, leaving speeds, wind, normals and type as they were. Color
	 * comes from a fixed hex string, converted the same way as in readJson.
	 */
	fun setIceParameters() {
		waveFrequency = 0.5f
		waveHeight = 0.14f
		lengthyReflections = 0.8f
		smoothReflections = 10f
		fresnelF0 = 0f
		opacity = 1f
		allowFoam = false
		var color2 = ColorHelper.parseColor("e8f9ff", 0)
		color = floatArrayOf(((color2 shr 16) and 0xff)/255f, ((color2 shr 8) and 0xff)/255f, (color2 and 0xff)/255f, 1f)
	}
}
