/*
 * Keeps a home-screen widget in step with the device's Wi-Fi state and lets its button toggle
 * Wi-Fi. onReceive first fills the fields the workers read, then lets the base class route the
 * standard widget broadcasts. It then starts
 * a worker thread for the widget's own toggle action and for Wi-Fi state and signal broadcasts,
 * and onUpdate likewise starts a thread that reads the current connection. Every worker ends in
 * refreshWidgets or checkRssichanged, which build a fresh RemoteViews for each widget id and push
 * it through AppWidgetManager, reattaching both click intents each time. The WifiManager and
 * version name are instance fields filled on each receive and read by the workers.
 */
package kr.or.pridazo.wifionoff4me;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import kr.or.pridazo.wifionoff4me.utils.UtilStatic;

/**
 * Implementation of App Widget functionality.
 */
public class MyWidget extends AppWidgetProvider {

    private static final String TAG = "MyWidget";

    /**
     * Custom action carried by the toggle button's broadcast intent from getPendingIntent;
     * onReceive matches it to start wifiOnOff.
     */
    public static final String ACTION_WIDGET = "kr.or.pridazo.wifionoff4me.ACTION_WIDGET";

    /**
     * Last worker thread started by this instance; a new broadcast interrupts it if it is still
     * alive, then replaces the reference with the new worker.
     */
    Thread mThread = null;

    /**
     * Filled from the application context on every onReceive; the worker methods skip all manager
     * calls while it is null.
     */
    WifiManager mWifiManager;

    @Override
    public void onReceive(Context context, Intent intent) {
            mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            vName = UtilStatic.getVersionName(context);

            mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            mEditor = mSharedPref.edit();

        super.onReceive(context, intent);

            String action = intent.getAction();
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName widget = new ComponentName(context, MyWidget.class);
            // Ids of every instance of this widget on the home screen; all of them are redrawn
            // together, not only the one tied to the broadcast.
            final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widget);

        // An old worker is interrupted and forgotten only if still alive; a finished one is simply
        // replaced below.
        if (mThread != null) {
            if (mThread.isAlive()) {
                mThread.interrupt();
                mThread = null;
            }
        }

        // Actions other than the three below, such as the standard update broadcast already
        // handled by super, get no extra work.
        if (action != null) {
            switch (action) {
                case ACTION_WIDGET:
                    Log.e("Tag", "action widget");
                    // Toggling and reading Wi-Fi run on a new thread instead of the thread that
                    // delivered the broadcast.
                    mThread = new Thread(new Runnable() {
                        public void run() {
                            wifiOnOff(context, appWidgetManager, appWidgetIds);
                        }
                    });
                    mThread.start();
                    break;

                // Wi-Fi turning on or off redraws the on/off state and, when enabling or enabled,
                // also the connection details.
                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    Log.e("Tag", "Wifi changed");

                    mThread = new Thread(new Runnable() {
                        public void run() {
                            checkWifichanged(context, appWidgetManager, appWidgetIds);
                        }
                    });
                    mThread.start();

                    break;
                // Signal strength changes only refresh the connection details.
                case WifiManager.RSSI_CHANGED_ACTION:
                    Log.e("Tag", "Rssi changed");

                    mThread = new Thread(new Runnable() {
                        public void run() {
                            checkRssichanged(context, appWidgetManager, appWidgetIds);
                        }
                    });
                    mThread.start();

                    break;
            }
        }

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Registers for the Wi-Fi broadcasts, once per application.
        setIntentFilter(context);

        Log.e(TAG, "onUpdate");

        // Reads the current connection rather than a stored state, so an update always shows live
        // values.
        Thread t = new Thread(new Runnable() {
            public void run() {
                checkRssichanged(context, appWidgetManager, appWidgetIds);
            }
        });
        t.start();
    }

    /**
     * Application context that holds the registration made in setIntentFilter.
     */
    private static Context sRegisteredWith;

    /**
     * On API 26 and later, registers the first provider instance that gets an update with the
     * application context for update, Wi-Fi state and RSSI broadcasts, so those arrive at that
     * object and its mThread; later updates register nothing more. On older versions nothing is
     * registered here.
     */
    private void setIntentFilter(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && sRegisteredWith != context.getApplicationContext()) {
            Context c = context.getApplicationContext();

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);

            c.registerReceiver(this, intentFilter);
            sRegisteredWith = c;
        }
    }


    /**
     * Builds the click target for one of the two clickable views: the toggle button broadcasts
     * ACTION_WIDGET back to this class, and the layout opens MainActivity. Any other id yields
     * null. Request code 0 is shared, but the two intents name different components, so
     * FLAG_UPDATE_CURRENT does not merge them.
     */
    private PendingIntent getPendingIntent(Context context, int id) {
        PendingIntent pIntent = null;

        if (id == R.id.widget_btn_wifionoff) {
            Intent intent = new Intent(context, MyWidget.class);
            intent.setAction(ACTION_WIDGET);
            pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        } else if (id == R.id.widget_go_wifi_layout) {
            Intent intent = new Intent(context, MainActivity.class);

            pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pIntent;
    }

    /**
     * Takes the low byte as the first octet, matching the byte order of WifiInfo.getIpAddress; for
     * example 0x0101A8C0 gives 192.168.1.1.
     */
    private String getIpAddressString(int ipa) {
        return String.format("%d.%d.%d.%d",
                (ipa & 0xff),
                (ipa >> 8 & 0xff),
                (ipa >> 16 & 0xff),
                (ipa >> 24 & 0xff));
    }

    /**
     * Flips Wi-Fi based on the manager's enabled flag and immediately draws the expected result,
     * because the state the manager reports has not changed yet. The later state broadcast redraws
     * with real values through checkWifichanged.
     */
    private void wifiOnOff(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        try {
            if(mWifiManager != null) {
                if( ! mWifiManager.isWifiEnabled()) {

                    // A tap while Wi-Fi is already starting sends no new request and draws
                    // nothing.
                    if(mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING || mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                        // already enabling or enabled
                    } else {
                        mWifiManager.setWifiEnabled(true);

                        // wifi manager not change yet, please schedule refresh
                        refreshWidgets(context, appWidgetManager, appWidgetIds,
                                getStringScanning(),
                                R.drawable.wifion,
                                R.drawable.wifi_1);
                    }

                } else {
                    // Any enabled state turns Wi-Fi off and shows the off icons with SSID None.
                    mWifiManager.setWifiEnabled(false);

                    // wifi manager not change yet, please schedule refresh
                    refreshWidgets(context, appWidgetManager, appWidgetIds,
                            getStringNone(),
                            R.drawable.wifioff,
                            R.drawable.wifi_0);

                }
            }
        } catch (Exception e) {
            // Any exception is only printed; the widget keeps whatever it last showed.
            e.printStackTrace();
        }
    }

    /**
     * Draws a fixed state on every widget: the given SSID text and two images, with placeholder
     * values, so the detail line reads 0Mbps (0) and the IP reads 0.0.0.0. Unlike
     * checkRssichanged, it leaves the version label as the layout supplies it.
     */
    private void refreshWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds,
                                String ssid, int widget_img, int widget_btn_wifionoff) {
        try {
            String ip = "0.0.0.0";
            int speed = 0;
            String units = "Mbps";
            int strength = 0;

            for (int i = 0; i < appWidgetIds.length; i++) {

                RemoteViews views = getRemoteViews(context);

                views.setTextViewText(R.id.widget_ssid, ssid);
                views.setTextViewText(R.id.widget_ip, ip);
                views.setTextViewText(R.id.widget_speed, String.valueOf(speed) + units + " (" + strength + ")");


                views.setTextViewText(R.id.widget_ssid, ssid);

                views.setImageViewResource(R.id.widget_img, widget_img);
                views.setImageViewResource(R.id.widget_btn_wifionoff, widget_btn_wifionoff);

                // Click targets are set on each fresh RemoteViews because updateAppWidget replaces
                // the whole view description.
                views.setOnClickPendingIntent(R.id.widget_go_wifi_layout, getPendingIntent(context, R.id.widget_go_wifi_layout));
                views.setOnClickPendingIntent(R.id.widget_btn_wifionoff, getPendingIntent(context, R.id.widget_btn_wifionoff));

                appWidgetManager.updateAppWidget(appWidgetIds[i], views);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any state other than enabling or enabled, including disabling and unknown, is drawn as off.
     * Otherwise a scanning placeholder is drawn first, then replaced by live connection data from
     * checkRssichanged on this same thread.
     */
    private void checkWifichanged(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        if(mWifiManager != null) {
            if(mWifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLING && mWifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {

                refreshWidgets(context, appWidgetManager, appWidgetIds,
                        getStringNone(),
                        R.drawable.wifioff,
                        R.drawable.wifi_0);

            } else {
                refreshWidgets(context, appWidgetManager, appWidgetIds,
                        getStringScanning(),
                        R.drawable.wifion,
                        R.drawable.wifi_1);

                checkRssichanged(context, appWidgetManager, appWidgetIds);
            }
        }
    }

    /**
     * Reads the current connection once and draws it on every widget; without a manager or a
     * connection, the defaults below produce an off widget.
     */
    private void checkRssichanged(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            WifiInfo wi = null;
            if (mWifiManager != null) {
                wi = mWifiManager.getConnectionInfo();
            }

            boolean isWifiOn = false;
            String ssid = "None";
            String ip = "0.0.0.0";
            int speed = 0;
            String units = "Mbps";
            int strength = 0;


            // A non-null BSSID is taken as being associated with an access point; SSID, level, IP
            // and link speed are read only in that case.
            if (wi != null && wi.getBSSID() != null) {
                ssid = wi.getSSID();
                int rssi = wi.getRssi();
                // Maps RSSI to one of four levels, 0 to 3, so a strong signal at a 72 Mbps link
                // reads 72Mbps (3).
                strength = WifiManager.calculateSignalLevel(rssi, 4);
                ip = getIpAddressString(wi.getIpAddress());
                speed = wi.getLinkSpeed();
                units = WifiInfo.LINK_SPEED_UNITS;
                isWifiOn = true;
            }

            for (int i = 0; i < appWidgetIds.length; i++) {

                RemoteViews views = getRemoteViews(context);

                views.setTextViewText(R.id.widget_ssid, ssid);
                views.setTextViewText(R.id.widget_ip, ip);
                views.setTextViewText(R.id.widget_speed, String.valueOf(speed) + units + " (" + strength + ")");

                // The version label is set only here, from vName read in onReceive.
                views.setTextViewText(R.id.version_name, "V. "+vName);

                if (isWifiOn) {
                    // When connected, the button image shows levels 1 to 3 as wifi_2 to wifi_4;
                    // level 0 matches no branch, so the button keeps the layout's own image.
                    views.setImageViewResource(R.id.widget_img, R.drawable.wifion);

                    // signal level 0..3 picks the strength icon
                    if (strength == 3) {
                        views.setImageViewResource(R.id.widget_btn_wifionoff, R.drawable.wifi_4);
                    } else if (strength == 2) {
                        views.setImageViewResource(R.id.widget_btn_wifionoff, R.drawable.wifi_3);
                    } else if (strength == 1) {
                        views.setImageViewResource(R.id.widget_btn_wifionoff, R.drawable.wifi_2);
                    }
                } else {
                    views.setImageViewResource(R.id.widget_img, R.drawable.wifioff);
                    views.setImageViewResource(R.id.widget_btn_wifionoff, R.drawable.wifi_0);
                }

                views.setOnClickPendingIntent(R.id.widget_go_wifi_layout, getPendingIntent(context, R.id.widget_go_wifi_layout));
                views.setOnClickPendingIntent(R.id.widget_btn_wifionoff, getPendingIntent(context, R.id.widget_btn_wifionoff));

                appWidgetManager.updateAppWidget(appWidgetIds[i], views);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new RemoteViews is built per widget and per update, so no earlier setting carries over.
     */
    private RemoteViews getRemoteViews(Context context) {
        return new RemoteViews(context.getPackageName(), R.layout.widget_layout);
    }

    private String getStringScanning() {
        return "Scanning...";
    }

    private String getStringNone() {
        return "None";
    }



    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    /**
     * Version name shown on the widget, refreshed on every receive.
     */
    String vName;
    SharedPreferences mSharedPref;
    SharedPreferences.Editor mEditor;
}
