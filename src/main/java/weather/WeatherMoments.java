package weather;

import time.TimeUtils;

import rs.lib.mp.RsError;

import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.part.Precipitation;

/**
 * Holds four weather moments with their times.
 */
class WeatherMoments {
    /**
     * Index 0 is the first moment and index 3 the last; times runs parallel to moments.
     */
    public MomentWeather[] moments = new MomentWeather[4];
    public long[] times = new long[4];
    public RsError error;

    /**
     * Gets precipitation type ordinal. 1 - rain. 2 - hail,  3 -storm, -1 - no precipitation
     */
    public static int getPrecipitationType(MomentWeather moment) {
        int type = -1;
        Precipitation precipitation = moment.getSky().getPrecipitation();

        if (precipitation.isRain()) {
            type = 1;
        } else if (precipitation.isHail()) {
            type = 2;
        }

        // A thunderstorm overrides rain or hail, so a stormy rain moment gives 3, not 1.
        if (moment.getSky().getThunderstorm().have()) {
            type = 3;
        }
        return type;
    }

    /**
     * Gets day time part index by time in millis
     * <li> 5 - 12 morning , start 5.00-00
     * <li> 12 - 17 day , start 12.00.00
     * <li> 17 - 22 evening , start 17.00.00
     * <li> 22 -24 and 00 - 5 night , start 22.00.00
     */
    public static int getDayPartIndex(long time) {
        // Each range includes its start hour and excludes its end hour, so 12:00 gives 1 and 4:59
        // gives 3.
        int hours = TimeUtils.getHours(time);

        if (hours >= 5 && hours < 12) return 0;
        if (hours >= 12 && hours < 17) return 1;
        if (hours >= 17 && hours < 22) return 2;
        // Both hours 22 to 23 and hours 0 to 4 fall through to night.
        return 3;
    }

    public MomentWeather getLastMoment() {
        return moments[3];
    }

    public MomentWeather getFirstMoment() {
        return moments[0];
    }

    public void resetTimes() {
        // Replaces the array with four zeros and leaves moments unchanged.
        times = new long[4];
    }

    public void setFirstMoment(MomentWeather moment) {
        moments[0] = moment;
    }
}
