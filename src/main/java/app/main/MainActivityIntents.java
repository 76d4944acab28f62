package app.main;

import android.content.Context;
import android.content.Intent;

public abstract class MainActivityIntents {
  public static Intent createMainIntent(Context context) {
    return new Intent().setClassName(context, "yo.activity.MainActivity");
  }

  /**
   * Show weather intent
   *
   * @param locationId target location id
   * @param date       target date
   * @param time       target time
   */
  public static Intent createWeatherIntent(Context context, String locationId, String date, String time) {
    Intent intent = createMainIntent(context);
    // Extras are stored even when they are null; the receiver must handle missing values.
    intent.putExtra("locationId", locationId);
    intent.putExtra("date", date);
    intent.putExtra("time", time);
    return intent;
  }

}
