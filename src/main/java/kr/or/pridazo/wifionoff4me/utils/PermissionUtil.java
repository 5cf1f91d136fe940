package kr.or.pridazo.wifionoff4me.utils;

import android.Manifest;
import android.app.Activity;

/**
 * The runtime permissions this app asks for.
 */
public class PermissionUtil {

    /**
     * The first entry is the Wi-Fi permission of the result toast: without location, Android shows
     * no app the SSID.
     */
    public static final String[] REQUEST_PERMISSIONS_ARRAY = {
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * The answer reaches the activity's onRequestPermissionsResult with the same request code.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
