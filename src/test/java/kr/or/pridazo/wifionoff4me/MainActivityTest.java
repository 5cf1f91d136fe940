/*
 * Drives MainActivity under Robolectric and checks what the user sees and what each control
 * starts: the Wi-Fi button's text and colour, the hourly interstitial, the settings and store
 * intents, the info dialog, the permission dialog and its result toast, and the double Back. setUp
 * fetches the WifiManager and the default SharedPreferences before each test, and each test then
 * calls launch() for a fresh activity. Ad showings are counted from log lines under the
 * "showInterstitialAd" tag, which MainActivity's ad listener writes.
 */
package kr.or.pridazo.wifionoff4me;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import kr.or.pridazo.wifionoff4me.utils.PermissionUtil;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private WifiManager wifiManager;
    private SharedPreferences prefs;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void launch() {
        // setup() takes the activity through create, start and resume, so its views exist and the
        // Wi-Fi state has been read. Calling launch() again builds a second, separate activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private Button button(int id) {
        return activity.findViewById(id);
    }

    /** How often MainActivity's interstitial listener logged this message. */
    private long adLogs(String message) {
        // The log keeps growing for the whole test, so the count is cumulative: one "Loaded!" for
        // each interstitial load since the test began.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("showInterstitialAd");
        return logs.stream().filter(item -> item.msg.equals(message)).count();
    }

    @Test
    public void mainScreenShowsAppVersionAndWifiState() {
        wifiManager.setWifiEnabled(true);
        launch();
        assertEquals("WiFi On/Off\nVer. 1.0", ((TextView) activity.findViewById(R.id.main_tv_version)).getText().toString());
        assertEquals("Current WiFi Status", ((TextView) activity.findViewById(R.id.main_tv_title)).getText().toString());
        assertEquals("WiFi On", button(R.id.main_btn_wifionoff).getText().toString());
        // Blue text marks Wi-Fi on, and red text (asserted below) marks it off.
        assertEquals(Color.rgb(0, 0, 255), button(R.id.main_btn_wifionoff).getCurrentTextColor());
        assertEquals("Ad", ((TextView) activity.findViewById(R.id.admob_adview)).getText().toString());

        // Wi-Fi switched elsewhere is read again on return.
        wifiManager.setWifiEnabled(false);
        controller.pause().resume();
        assertEquals("WiFi Off", button(R.id.main_btn_wifionoff).getText().toString());
        assertEquals(Color.rgb(255, 0, 0), button(R.id.main_btn_wifionoff).getCurrentTextColor());
    }

    @Test
    public void wifiButtonTogglesWifiAndShowsAnAdOnceAnHour() {
        wifiManager.setWifiEnabled(false);
        launch();
        button(R.id.main_btn_wifionoff).performClick();
        assertTrue(wifiManager.isWifiEnabled());
        assertEquals("WiFi On", button(R.id.main_btn_wifionoff).getText().toString());
        // The first toggle loads one interstitial. The second toggle, moments later, loads none,
        // so the count stays at 1.
        assertEquals(1, adLogs("Loaded!"));

        button(R.id.main_btn_wifionoff).performClick();
        assertFalse(wifiManager.isWifiEnabled());
        assertEquals("WiFi Off", button(R.id.main_btn_wifionoff).getText().toString());
        assertEquals(1, adLogs("Loaded!"));

        // Backdating savedTimeInMillis by 61 minutes (3,660,000 ms, past the 3,600,000 ms of an
        // hour) makes the next toggle load a second ad.
        prefs.edit().putLong("savedTimeInMillis", System.currentTimeMillis() - 61 * 60 * 1000).apply();
        button(R.id.main_btn_wifionoff).performClick();
        assertEquals(2, adLogs("Loaded!"));
    }

    @Test
    public void recommendAlwaysShowsAnAdAndRestartsTheHour() {
        launch();
        prefs.edit().putLong("savedTimeInMillis", System.currentTimeMillis() - 61 * 60 * 1000).apply();
        // Recommend loads an ad on every click, even a second click right after the first. Each
        // show() of a loaded ad reports "Closed!", so both counts reach 2.
        button(R.id.main_btn_recommend).performClick();
        button(R.id.main_btn_recommend).performClick();
        assertEquals(2, adLogs("Loaded!"));
        assertEquals(2, adLogs("Closed!"));

        // The recommend clicks have reset the saved time to now, so a toggle right after them is
        // under the hour and loads nothing.
        button(R.id.main_btn_wifionoff).performClick();
        assertEquals(2, adLogs("Loaded!"));
    }

    @Test
    public void settingsAndStoreButtonsOpenTheirScreens() {
        launch();
        button(R.id.main_btn_wifisettings).performClick();
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        button(R.id.main_btn_go_store).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store button opens a market search URI for the publisher's apps.
        assertEquals(Uri.parse("market://search?q=pub:Sample.Publisher"), store.getData());
    }

    @Test
    public void infoMenuShowsVersionAndAppText() {
        launch();
        shadowOf(activity).clickMenuItem(R.id.menu_info);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String info = ((TextView) dialog.findViewById(R.id.menu_info)).getText().toString();
        // The info text opens with a bullet and the current version name, followed by a blank
        // line.
        assertTrue(info.startsWith("\u25CF Current Version: 1.0\n\n"));
        assertTrue(info.contains("Shows whether Wi-Fi is on and turns it on or off with one tap.\n"));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's dismissal is posted to the main looper. Idling the looper lets the dialog
        // actually close before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void permissionDialogShowsOnFirstLaunchOfAVersionAndFromTheButton() {
        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DialogPermission && dialog.isShowing());
        assertEquals("Permission", ((TextView) dialog.findViewById(R.id.permission_title_tv)).getText().toString());
        String content = ((TextView) dialog.findViewById(R.id.permission_content_tv)).getText().toString();
        assertTrue(content.startsWith("Location\nAndroid shows"));
        // The first launch stores the current version code, 1, under "versionCode". A second
        // launch of the same version finds it there and shows no new dialog, so the shown count
        // stays at 1.
        assertEquals(1, prefs.getInt("versionCode", 0));

        launch();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Tapping the created-by text opens the permission dialog on demand, whatever version is
        // stored.
        button(R.id.main_tv_created_by).performClick();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogPermission);
    }

    @Test
    public void permissionDialogOpensAppSettingsOrRequestsPermissions() {
        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.permission_view_btn).performClick();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals(Uri.parse("package:kr.or.pridazo.wifionoff4me"), settings.getData());

        dialog.findViewById(R.id.permission_set_btn).performClick();
        assertFalse(dialog.isShowing());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 0 is the code that onRequestPermissionsResult is fed in the next test.
        assertEquals(0, request.requestCode);
        assertArrayEquals(PermissionUtil.REQUEST_PERMISSIONS_ARRAY, request.requestedPermissions);
    }

    @Test
    public void permissionResultToastNamesWhatWasGranted() {
        launch();
        String[] asked = PermissionUtil.REQUEST_PERMISSIONS_ARRAY;
        activity.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        // Each granted permission is listed by its label. When every permission is denied, the
        // toast says that none was granted.
        assertEquals("Permission setting completed.\n- Wi-Fi name (location): granted", ShadowToast.getTextOfLatestToast());

        activity.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Permission setting completed.\n- No permission granted", ShadowToast.getTextOfLatestToast());

        // A result with empty arrays shows no toast, so the total stays at the two shown above.
        activity.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void backLeavesOnlyWhenPressedTwice() {
        launch();
        // The first Back only shows a warning toast. The second Back finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("Press Back again to exit.", ShadowToast.getTextOfLatestToast());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
