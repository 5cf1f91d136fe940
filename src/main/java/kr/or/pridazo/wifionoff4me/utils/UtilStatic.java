/*
 * Reads this package's version code and name from the PackageManager, reads an asset whole into a
 * UTF-8 string, and starts ad loads for a banner and an interstitial. None of the readers throws:
 * a failed package lookup gives 0 or "" for the version, and an unreadable asset gives "".
 */
package kr.or.pridazo.wifionoff4me.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kr.or.pridazo.wifionoff4me.R;

/**
 * Shared helpers of the screens and the widget: this package's version, asset texts and ad loading.
 */
public class UtilStatic {

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // An empty name here means the package lookup failed.
        return info == null ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 ask only for the base PackageInfo, which already carries the version fields
            // read above.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The whole UTF-8 text of an asset, line breaks kept; an unreadable asset gives "".
     */
    public static String readTextFileFromAssets(Context context, String path) {
        // try-with-resources closes the asset stream on both the normal path and the IOException
        // path.
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at end of stream and may fill less than the buffer, so only the
            // first n bytes are copied. Decoding waits until every byte is collected, so a
            // multibyte UTF-8 character split across two 4096-byte reads stays whole.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void loadAdmobBanner(AdView adView) {
        adView.loadAd(new AdRequest.Builder().build());
    }

    public static void loadAdmobInterstitialAd(Context context, InterstitialAd interstitialAd) {
        // The unit id comes from resources and is set before loadAd, so the request goes to that
        // interstitial unit.
        interstitialAd.setAdUnitId(context.getString(R.string.admob_interstitial_id));
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
