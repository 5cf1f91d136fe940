/*
 * Runs the main screen. It shows and toggles WiFi state, opens WiFi settings or a store search,
 * offers an info dialog from the options menu, and carries a banner plus interstitial ads shown no
 * more often than a set interval. onCreate wires every view, then compares the stored
 * "versionCode" preference with the installed code so the permission dialog appears on first run
 * and after each upgrade. Permission results for request code 0 return to
 * onRequestPermissionsResult and are summed up in a toast. The "savedTimeInMillis" preference
 * carries the last interstitial time between calls and launches. The lifecycle callbacks forward
 * to the banner, and onResume refreshes the WiFi label.
 */
package kr.or.pridazo.wifionoff4me;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.Calendar;

import kr.or.pridazo.wifionoff4me.utils.PermissionUtil;
import kr.or.pridazo.wifionoff4me.utils.UtilStatic;

public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";

    ////////////////////////////////////////////////////////////////////////////////////////////

    // Google Ad Banner
    AdView mAdmob_adview;

    /**
     * Looked up through the application context so the system service does not hold a reference to
     * this activity.
     */
    WifiManager wm;

    SharedPreferences mSharedPref;
    SharedPreferences.Editor mEditor;

    Resources mRes;

    Button main_btn_wifisettings,
            main_btn_wifionoff,
            main_btn_recommend,
            main_btn_go_store,
            main_btn_menu;

    Button main_tv_created_by;

    TextView main_tv_version,
            main_tv_title;

    Context mContext;

    /**
     * Two back presses within this many milliseconds close the activity.
     */
    final long FINISH_INTERVAL_TIME = 1500;
    /**
     * Starts at 0, so the first interval equals the full epoch time, far above 1500, and the first
     * press only shows the toast.
     */
    long backPressedTime = 0;

    /**
     * Version code saved at the last permission prompt; 0 when nothing has been stored yet.
     */
    int mVersionCode;
    int mVersionCodeNew;

    /////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        /////////////////////////////////////////////////////////////////////////////////////
        mContext        = this;

        // Initialized with the app id from resources before the banner below starts loading.
        MobileAds.initialize(mContext, mContext.getString(R.string.admob_app_id));

        mRes            = mContext.getResources();

        wm = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        mRes            = mContext.getResources();
        mSharedPref     = PreferenceManager.getDefaultSharedPreferences( mContext );
        mEditor         = mSharedPref.edit();
        // Defaults to 0 on a fresh install, so any installed code above 0 triggers the permission
        // dialog further down.
        mVersionCode    = mSharedPref.getInt("versionCode", 0);
        mVersionCodeNew = UtilStatic.getVersionCode( mContext );

        /////////////////////////////////////////////////////////////////////////////////////
        // ADMOB 광고 부분

        mAdmob_adview   = findViewById(R.id.admob_adview);
        UtilStatic.loadAdmobBanner( mAdmob_adview );

        /////////////////////////////////////////////////////////////////////////////////////
        main_tv_version  = findViewById(R.id.main_tv_version);
        // Shows the app name, then "Ver. " and the version name on a second line.
        main_tv_version.setText( getResources().getString(R.string.app_name) + "\nVer. " +  UtilStatic.getVersionName(mContext));

        main_tv_created_by    = findViewById(R.id.main_tv_created_by);
        // Lets the user reopen the permission dialog at any time, not only after an upgrade.
        main_tv_created_by.setOnClickListener( new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                /////////////////////////////////////////////////////////////////////////////
                showPermissionDialog();
            }
        } );

        /////////////////////////////////////////////////////////////////////////////////////
        main_tv_title    = findViewById(R.id.main_tv_title);
        main_tv_title    .setText("Current WiFi Status");

        main_btn_wifisettings = findViewById(R.id.main_btn_wifisettings);
        main_btn_wifisettings.setTypeface(Typeface.DEFAULT_BOLD);
        main_btn_wifisettings.setText("WiFi\nSettings");
        main_btn_wifisettings.setOnClickListener( new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setAction("android.settings.WIFI_SETTINGS");
                startActivity(intent);
            }
        } );

        /////////////////////////////////////////////////////////////////////////////////////
        main_btn_wifionoff = findViewById(R.id.main_btn_wifionoff);
        main_btn_wifionoff.setTypeface(Typeface.DEFAULT_BOLD);
        // Sets the initial label and color before any click; onResume repeats this on every return
        // to the screen.
        getWifiStatus();
        main_btn_wifionoff.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                toggleWifi() ;

                //////////////////////////////////////////////////////////////////////////////////
                showInterstitialAd( mContext, 60, mSharedPref); // 60분 즉 1시간 간격
            }
        } );

        /////////////////////////////////////////////////////////////////////////////////////
        main_btn_go_store = findViewById(R.id.main_btn_go_store);
        main_btn_go_store.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String STR_MARKET = "market://search?q=pub:Sample.Publisher";
                goStore( mContext, STR_MARKET );
            }
        } );

        /////////////////////////////////////////////////////////////////////////////////////
        main_btn_recommend = findViewById(R.id.main_btn_recommend);
        main_btn_recommend.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A period of 0 passes the interval check whenever the clock has not moved
                    // backwards, so each tap loads an ad and resets the shared timestamp. That
                    // also restarts the 60-minute wait for the WiFi button.
                    showInterstitialAd(mContext, 0, mSharedPref);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        } );

        /////////////////////////////////////////////////////////////////////////////////////
        main_btn_menu = findViewById(R.id.main_btn_menu);
        main_btn_menu.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View arg0) { openOptionsMenu(); }
        } );

        /////////////////////////////////////////////////////////////////////////////////////
        if(mVersionCodeNew > mVersionCode){

            // 퍼미션 요청
            showPermissionDialog();

            mEditor = mSharedPref.edit();
            mEditor.putInt("versionCode", mVersionCodeNew);
            // apply() writes asynchronously, so onCreate does not wait on disk.
            mEditor.apply();

        }

    } // onCreate

    private void getTokenFireBaseMessage(){
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.e(TAG, "refreshedToken: " + refreshedToken);
    }

    private void deleteTokenFireBaseMessage(){
        Thread deletIdTask = new Thread( new Runnable() {
            public void run() {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } );

        deletIdTask.start();
    }

    private void showPermissionDialog(){

        // Passing this activity makes the permission results arrive in onRequestPermissionsResult
        // below.
        DialogPermission dialogPermission = new DialogPermission(mContext, this);
        dialogPermission.show();

    }

    @SuppressLint("WrongConstant")
    @Override
    public void onRequestPermissionsResult(int request_code,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(request_code, permissions, grantResults);

        //Check permissions granted.
        StringBuilder permission_granted = new StringBuilder();
        int granted_count = 0;

        switch (request_code) {

            case 0:

                // An empty result array, which Android delivers when the request is interrupted,
                // produces no toast.
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {

                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            granted_count++;
                            // Only the first entry of the request array adds a named line; other
                            // granted permissions are counted without text.
                            if(permissions[i].equals(PermissionUtil.REQUEST_PERMISSIONS_ARRAY[0])){
                                permission_granted.append("\n").append(getResources().getString(R.string.permission_grant_wifi));
                            }

                        }
                    }

                    // Reached when every result was denied, so the toast names no grant.
                    if(granted_count < 1) {
                        permission_granted.append("\n").append(mContext.getString(R.string.permission_grant_none));
                    }

                    // Example: the first permission is granted, so the toast reads the completion
                    // text, a newline, then the WiFi grant text.
                    Toast.makeText(mContext, mContext.getString(R.string.permission_set_completed) +
                                    permission_granted,
                            Toast.LENGTH_SHORT).show();

                }

                break;

            default:
                break;
        }
    }

    @SuppressLint("InlinedApi")
    private void goStore(Context context, String STR_MARKET) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(STR_MARKET));
        // ACTION_VIEW on the URI opens whatever installed app handles that scheme, normally the
        // store client.
        context.startActivity(intent); // Target system의 구글 스토어를 실행한다.
    }

    private boolean getWifiStatus(){
        boolean bReturn = false;

        // The enabling, disabling and unknown states all show as Off.
        if (wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED) { // true=ON,  false=OFF
            // Blue with "WiFi On" is shown only for WIFI_STATE_ENABLED; red with "WiFi Off" covers
            // every other state.
            main_btn_wifionoff.setTextColor(Color.rgb(0, 0, 255) );
            main_btn_wifionoff.setText("WiFi On");

            bReturn = true;
        } else {
            main_btn_wifionoff.setTextColor(Color.rgb(255, 0, 0) );
            main_btn_wifionoff.setText("WiFi Off");

            bReturn = false;
        }

        return bReturn;
    }

    private void toggleWifi() {
        // Anything other than fully enabled, including the enabling state, is treated as off and
        // leads to a request to turn WiFi on. The label shows the requested state before the
        // system reports the change. onResume reads the real state again through getWifiStatus.
        if (wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            main_btn_wifionoff.setTextColor(Color.rgb(255, 0, 0) );
            main_btn_wifionoff.setText("WiFi Off");

            wm.setWifiEnabled(false); // turn off
        } else {
            main_btn_wifionoff.setTextColor(Color.rgb(0, 0, 255) );
            main_btn_wifionoff.setText("WiFi On");

            wm.setWifiEnabled(true);  // turn on
        }
    }

    // 메뉴 버튼을 눌렀을 경우의 menu 적용
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    // 현재 사용되는 AlertDialog는 onCreateDialog 에서 직접적으로 처리하는 것이 아니다.
    // 이럴 경우엔 AlertDialog를 따로 직접 만들어서 처리한다.
    private void infoDialog() {

        String str = "";

        // The text is the version line, a blank line, then the contents of an asset text file.
        str += "\u25CF Current Version: " + UtilStatic.getVersionName(mContext) + "\n\n";

        str += UtilStatic.readTextFileFromAssets(mContext, "text/info_app.txt") + "\n";

        LayoutInflater li = LayoutInflater.from(mContext);
        View linear = li.inflate(R.layout.main_menu_info,
                findViewById(R.id.main_menu_info_root));
        TextView menu_info = linear.findViewById(R.id.menu_info);
        menu_info.setText(str);

        /////////////////////////////////////////////////////////////////////////////////
        AlertDialog.Builder ab = new AlertDialog.Builder(mContext);
        ab.setTitle(getResources().getString(R.string.app_name));
        ab.setIcon(R.drawable.appicon); // 아이콘 타이틀
        ab.setView(linear);

        // OK only closes the dialog.
        ab.setPositiveButton(mRes.getString(R.string.mainactivity_btn_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss(); // 그냥 간단히 Dialog를 닫기만 한다.
            }
        });

        ab.show();
    }


    private void privacyDialog() {

        String str = "";

        str += "\u25CF Current Version: " + UtilStatic.getVersionName(mContext) + "\n\n";

        str += getResources().getString(R.string.privacy_app) + "\n";

        LayoutInflater li = LayoutInflater.from(mContext);
        View linear = li.inflate(R.layout.main_menu_info,
                findViewById(R.id.main_menu_info_root));
        TextView menu_info = linear.findViewById(R.id.menu_info);
        menu_info.setText(str);

        /////////////////////////////////////////////////////////////////////////////////
        AlertDialog.Builder ab = new AlertDialog.Builder(mContext);
        ab.setTitle(getResources().getString(R.string.app_name));
        ab.setIcon(R.drawable.appicon); // 아이콘 타이틀
        ab.setView(linear);

        ab.setPositiveButton(mRes.getString(R.string.mainactivity_btn_ok), new DialogInterface.OnClickListener() {
            // Confirming the privacy text opens the info dialog next, then closes this one.
            public void onClick(DialogInterface dialog, int which) {

                // 그 다음은 기존 앱 정보 다이얼로그 창을 보여준다.
                infoDialog();

                dialog.dismiss(); // 그냥 간단히 Dialog를 닫기만 한다.
            }
        });

        ab.show();
    }

    // 메뉴아이템 클릭 시 호출 되는 함수
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bReturn = true;
        // Only the info item is handled here and consumed; any other item goes to the default
        // Activity handling.
        switch (item.getItemId()) {

            case R.id.menu_info: // 엑티비티 정보
            {
                // 앱 정보(info)로 바로실행 다이얼로그 실행
                infoDialog();

                bReturn = true;
                break;
            }

            default:
                bReturn = super.onOptionsItemSelected(item);
        }
        return bReturn;
    }

    // 처음 시작되는 엑티비티에서는 BackButtonListener를 해주어야 한다.
    // 하지만 처음 MainActivity에서만, 백키를 2번 연타를 정해진 시간(1.5초) 안에 받으면 끝내도록 한다.
    @Override
    public void onBackPressed() {
        long tempTime = Calendar.getInstance().getTimeInMillis(); // 지금의 TIME
        // Example: a first press at t stores t. A second press at t+1200 gives 1200, which is 1500
        // or less, so the activity closes. At t+2000 the toast shows again and t+2000 becomes the
        // new reference.
        long intervalTime = tempTime - backPressedTime; // 눌러진 손끝 간격

        // Back Button 눌리는 간격이 정해진 시간(FINISH_INTERVAL_TIME)보다 작을 경우
        if (0 <= intervalTime && FINISH_INTERVAL_TIME >= intervalTime)
        {
            super.onBackPressed(); // 시스템의 Back Button 기능으로 보낸다.
        }
        else
        {
            backPressedTime = tempTime;
            String STR = mContext.getString(R.string.toast_backbutton2);
            Toast.makeText(this, STR, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPause() {
        // Pauses the banner before the activity pauses; exceptions are swallowed so the lifecycle
        // call always reaches super.
        try {
            if (mAdmob_adview != null)
                mAdmob_adview.pause();
        } catch (Exception ignored) {
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {

            // Picks up WiFi changes made elsewhere, for example in the settings screen opened by
            // the WiFi Settings button.
            getWifiStatus();

            if (mAdmob_adview != null)
                mAdmob_adview.resume();

        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            // Releases the banner before the activity is torn down; a failure here still lets
            // super.onDestroy run.
            if (mAdmob_adview != null)
                mAdmob_adview.destroy();

        } catch (Exception ignored) {
        }

        super.onDestroy();
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * 광고를 보여주는 함수 입니다.<br><br>
     * 광고 보여주기 위해서, <br>
     * SharedPreference를 이용해서 시간 정보를 저장하고, in minite 표시<br>
     * 간격 설정된 시간 이상이 되면 보여줍니다.<br><br>
     * @param context : 컨텍스트
     * @param setDisplayRatePeroid : 출력 빈도 in minute(분 간격)
     * @param sp : SharedPreferences
     */
    private void showInterstitialAd(final Context context, long setDisplayRatePeroid, SharedPreferences sp){

        /////////////////////////////////////////////////////////////////////////////////////////////
        Calendar calendar = Calendar.getInstance();
        long currentTimeInMillis = calendar.getTimeInMillis();

        long savedTimeInMillis = sp.getLong( "savedTimeInMillis", 0 );
        // Integer division truncates, so 119,999 ms counts as 1 minute. With no saved time, the
        // difference spans the whole epoch and the check passes.
        long minutesDifference = (currentTimeInMillis - savedTimeInMillis) / (1000 * 60);

        /////////////////////////////////////////////////////////////////////////////////////////////
        // setDisplayRatePeroid : N 분 후 부터 노출된다는 의미 입니다.
        if(minutesDifference >= setDisplayRatePeroid) {

            /////////////////////////////////////////////////////////////////////////////////////
            final InterstitialAd[] iAd = {null};
            // A one-element array lets the anonymous listener clear the reference later, since a
            // captured local variable cannot be reassigned.
            iAd[0] = new InterstitialAd( context );

            iAd[0].setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {

                    super.onAdLoaded();

                    Log.e( "showInterstitialAd", "Loaded!");
                    // Showing from onAdLoaded ensures show() is called only once ad content is
                    // ready.
                    iAd[0].show();
                }

                @Override
                public void onAdClosed() {

                    super.onAdClosed();

                    Log.e( "showInterstitialAd", "Closed!");

                    // After, AD showed, you must set to null, NOT loaded ad display
                    iAd[0] = null; // 메모리 해제
                }

            });

            /////////////////////////////////////////////////////////////////////////////////////
            UtilStatic.loadAdmobInterstitialAd(context, iAd[0]); // 광고 로드 후 보여주기


            /////////////////////////////////////////////////////////////////////////////////////
            // 시간정보를 저장한다.
            SharedPreferences.Editor editor = sp.edit();
            // The time is stored when the load starts, not when the ad appears, so the interval
            // restarts even if nothing ends up showing.
            editor.putLong("savedTimeInMillis", currentTimeInMillis);
            editor.apply();

        }else{

            // Below the interval the only effect is this log of the elapsed whole minutes.
            Log.e( "showInterstitialAd", "minutesDifference: " + minutesDifference + " minutes" );
        }
    }


}
