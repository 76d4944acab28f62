/*
 * Decides which location permissions to request and whether they are held, varying by SDK level.
 * getRequiredPermissions builds the request list, isGranted reads that request's result array by
 * position, and hasLocationPermission checks the app context directly. From SDK 31 on, coarse
 * location alone is enough.
 */
package permissions;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import core.AppHolder;

public final class LocationPermissions {
    public static final LocationPermissions INSTANCE = new LocationPermissions();

    private LocationPermissions() {
    }

    public static final String[] getRequiredPermissions() {
        ArrayList<String> list = new ArrayList<>();
        list.add("android.permission.ACCESS_FINE_LOCATION");
        int sdk = Build.VERSION.SDK_INT;
        // From SDK 31, coarse is requested alongside fine. Background is added only at exactly SDK
        // 29, so SDK 28 and 30 request fine alone.
        if (sdk >= 31) {
            list.add("android.permission.ACCESS_COARSE_LOCATION");
        }
        if (sdk == 29) {
            list.add("android.permission.ACCESS_BACKGROUND_LOCATION");
        }
        return list.toArray(new String[0]);
    }

    // A result of 0 means the permission was granted.
    public static final boolean isGranted(int[] grantResults) {
        if (grantResults == null) {
            return false;
        }
        // Index 0 is fine and index 1 is coarse, matching the request order. For example, {-1, 0}
        // counts as granted on SDK 31 but not below it.
        if (Build.VERSION.SDK_INT >= 31) {
            return (grantResults.length > 0 && grantResults[0] == 0) || (grantResults.length > 1 && grantResults[1] == 0);
        }
        return grantResults.length > 0 && grantResults[0] == 0;
    }

    public final boolean hasLocationPermission() {
        Context context = AppHolder.INSTANCE.getContext();
        if (Build.VERSION.SDK_INT >= 31) {
            return ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }
}
