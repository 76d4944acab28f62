/*
 * Reads the temperature of a weather interval as a boxed Float, giving null instead of a NaN value
 * so callers can test for absence.
 */
package app.valrefen;

import yo.lib.mp.model.weather.WeatherInterval;
import yo.lib.mp.model.yodata.YoNumber;

public abstract class TemperatureReader {
	public static final Float getIntervalTemperature(WeatherInterval interval) {
		return readTemperature(interval);
	}

	private static final Float readTemperature(WeatherInterval interval) {
		YoNumber temperature = interval.getWeather().getTemperature();
		return temperature.isNan() ? null : temperature.getValue();
	}
}
