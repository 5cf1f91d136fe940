/*
 * Places MyWidget through the AppWidgetManager shadow and checks the views it draws: SSID, IP,
 * link speed with signal level, version name, and the state and signal images. Each action runs
 * through runAndWait, which idles the main looper and then joins every thread that appeared during
 * the action, so the asserts see the finished redraw. connect() installs a connection whose signal
 * level comes from a set percentage instead of the RSSI, and the tests then drive the widget with
 * placement, button clicks and Wi-Fi broadcasts.
 */
package kr.or.pridazo.wifionoff4me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MyWidgetTest {

    private Application app;
    private WifiManager wifiManager;
    private int widgetId;
    private View widget;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    /** Runs the action, delivers what it sent and waits for the threads it started. */
    private void runAndWait(Runnable action) throws InterruptedException {
        // This snapshot of the live threads is taken before the action. Any thread absent from it
        // afterwards was started by the action or by the looper work, and is joined for up to 5 s.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        action.run();
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                thread.join(5000);
            }
        }
    }

    /** Places the widget on a home screen, which sends it the update broadcast. */
    private void place() throws InterruptedException {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int[] id = new int[1];
        // createWidget runs inside the lambda so that the update it triggers is waited for. The
        // one-element array carries the id out of the lambda, because captured locals must be
        // effectively final.
        runAndWait(() -> id[0] = shadowOf(manager).createWidget(MyWidget.class, R.layout.widget_layout));
        widgetId = id[0];
        // getViewFor gives the view built from the widget's latest RemoteViews, and text() and
        // assertImages read from it.
        widget = shadowOf(manager).getViewFor(widgetId);
    }

    private void broadcast(String action) throws InterruptedException {
        runAndWait(() -> app.sendBroadcast(new Intent(action)));
    }

    private long registeredWidgets() {
        // This counts only the runtime-registered receivers that are MyWidget instances, so the
        // manifest's receiver is not included.
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.getBroadcastReceiver() instanceof MyWidget).count();
    }

    private String text(int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private void assertImages(int state, int button) {
        // getCreatedFromResId gives the drawable resource each ImageView was set from, so images
        // are compared by resource id.
        assertEquals(state, shadowOf(((ImageView) widget.findViewById(R.id.widget_img)).getDrawable()).getCreatedFromResId());
        assertEquals(button, shadowOf(((ImageView) widget.findViewById(R.id.widget_btn_wifionoff)).getDrawable()).getCreatedFromResId());
    }

    /** Robolectric's WifiManager gives the signal level from a set share, not from the RSSI. */
    private void connect(float signalLevel) throws Exception {
        // The percentage is static shadow state, so it holds for every later signal-level query
        // until changed.
        ShadowWifiManager.setSignalLevelInPercent(signalLevel);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setLinkSpeed(72);
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.1"));
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    @Test
    public void placingDrawsTheConnectionOrOff() throws Exception {
        long registeredWidgets = registeredWidgets();
        wifiManager.setWifiEnabled(true);
        connect(1f);
        place();
        // The SSID is compared with whatever getSSID returns, not with the raw "Home" set in
        // connect().
        assertEquals(wifiManager.getConnectionInfo().getSSID(), text(R.id.widget_ssid));
        assertEquals("192.168.1.1", text(R.id.widget_ip));
        // 72 is the link speed set in connect(). The bracketed level 3 and the wifi_4 image both
        // follow the signal level of 1f.
        assertEquals("72Mbps (3)", text(R.id.widget_speed));
        assertEquals("V. 1.0", text(R.id.version_name));
        assertImages(R.drawable.wifion, R.drawable.wifi_4);

        shadowOf(wifiManager).setConnectionInfo(ShadowWifiInfo.newInstance());
        place();
        assertEquals("None", text(R.id.widget_ssid));
        assertEquals("0.0.0.0", text(R.id.widget_ip));
        assertImages(R.drawable.wifioff, R.drawable.wifi_0);
        // Updates register the widget for the Wi-Fi broadcasts once, beside the manifest's receiver.
        assertEquals(registeredWidgets + 1, registeredWidgets());
    }

    @Test
    public void buttonTogglesWifi() throws Exception {
        wifiManager.setWifiEnabled(false);
        place();
        // Robolectric hands an explicit broadcast to every registered receiver of the named class as
        // well; Android gives it to the manifest's receiver alone.
        app.unregisterReceiver(shadowOf(AppWidgetManager.getInstance(app)).getAppWidgetProviderFor(widgetId));
        // Right after Wi-Fi turns on there is no connection yet, so the widget shows Scanning...
        // with the lowest on image, wifi_1.
        runAndWait(() -> widget.findViewById(R.id.widget_btn_wifionoff).performClick());
        assertTrue(wifiManager.isWifiEnabled());
        assertEquals("Scanning...", text(R.id.widget_ssid));
        assertImages(R.drawable.wifion, R.drawable.wifi_1);

        runAndWait(() -> widget.findViewById(R.id.widget_btn_wifionoff).performClick());
        assertFalse(wifiManager.isWifiEnabled());
        assertEquals("None", text(R.id.widget_ssid));
        assertImages(R.drawable.wifioff, R.drawable.wifi_0);
    }

    @Test
    public void followsWifiStateAndSignalBroadcasts() throws Exception {
        wifiManager.setWifiEnabled(true);
        connect(1f);
        place();

        connect(0.5f);
        // At the 0.5f level the redraw shows level 1 in brackets and the wifi_2 image.
        broadcast(WifiManager.RSSI_CHANGED_ACTION);
        assertEquals("72Mbps (1)", text(R.id.widget_speed));
        assertImages(R.drawable.wifion, R.drawable.wifi_2);

        wifiManager.setWifiEnabled(false);
        broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION);
        assertEquals("None", text(R.id.widget_ssid));
        assertImages(R.drawable.wifioff, R.drawable.wifi_0);

        wifiManager.setWifiEnabled(true);
        // The connection info set by connect(0.5f) is still in place, so turning Wi-Fi on again
        // redraws the same IP and signal.
        broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION);
        assertEquals("192.168.1.1", text(R.id.widget_ip));
        assertImages(R.drawable.wifion, R.drawable.wifi_2);
    }

    @Test
    public void bodyClickOpensMainActivity() throws Exception {
        place();
        // The widget body's click starts MainActivity.
        widget.findViewById(R.id.widget_go_wifi_layout).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }
}
