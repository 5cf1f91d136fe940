/*
 * Shows a dialog that explains permissions and cannot be cancelled. The explanation is HTML text
 * taken from resources. One button opens this app's page in system settings. The other closes the
 * dialog and has the host activity request the permission list with request code 0, which
 * MainActivity.onRequestPermissionsResult handles. onCreate removes the title, inflates the layout
 * and calls setUI, which binds the views, wires both buttons and widens the window to 95% of the
 * screen.
 */
package kr.or.pridazo.wifionoff4me;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import kr.or.pridazo.wifionoff4me.utils.PermissionUtil;

public class DialogPermission extends Dialog {
    Button permission_set_btn, permission_view_btn;
    TextView permission_title_tv, permission_content_tv;


    Context        mContext;
    Resources      mResources;
    /**
     * Kept apart from mContext because the permission request needs an Activity, while mContext
     * only has to launch the settings screen and read resources.
     */
    Activity       mActivity;


    public DialogPermission(Context context, Activity activity) {
        super(context);
        mContext        = context;
        mResources      = context.getResources();
        mActivity       = activity;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Must run before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.dialog_permission );
        setUI();
    }

    private void setUI(){
        // View /////////////////////////////////////////////////////////////////////////

        permission_title_tv     = findViewById(R.id.permission_title_tv);
        permission_content_tv   = findViewById(R.id.permission_content_tv);
        // Lets long permission text scroll inside the TextView itself, since the layout is not
        // wrapped in a ScrollView here.
        permission_content_tv.setMovementMethod(new ScrollingMovementMethod());

        permission_view_btn     = findViewById(R.id.permission_view_btn);
        permission_set_btn      = findViewById(R.id.permission_set_btn);

        ////////////////////////////////////////////////////////////////////////////////
        permission_title_tv.setText( mResources.getString( R.string.permission_title ) );

        String content = mResources.getString( R.string.permission_content );
        // Converts markup in the resource string into styled spans, so tags such as bold show as
        // formatting instead of literal text.
        Spanned message = fromHtml(content);

        permission_content_tv.setText( message );

        //OPEN APPLICATION SETTINGS /////////////////////////////////////////////////////
        permission_view_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                // Same value as Settings.ACTION_APPLICATION_DETAILS_SETTINGS; the "package:<name>"
                // data URI built below selects this app's own page.
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");

                Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
                intent.setData(uri);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                // NEW_TASK is needed because mContext may not be an Activity. NO_HISTORY and
                // EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack and the
                // recents list once the user leaves it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                mContext.startActivity(intent);

            }
        });

        //CHECK /////////////////////////////////////////////////////////////////////////
        permission_set_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closing the dialog first lets the system permission prompt appear over the
                // activity alone.
                dismiss();
                checkPermissions();
            }
        });

        ////////////////////////////////////////////////////////////////////////////////
        setCancelable(false);
        // Window size can only be adjusted after setContentView has created the decor; 0.95 of a
        // 1080 px wide screen gives 1026 px.
        setSizeRatioWidth( 0.95 );


    }


    @SuppressWarnings("deprecation")
    private Spanned fromHtml(String str) {

        // API 24 added the flag-taking overload; FROM_HTML_MODE_LEGACY keeps the same output as
        // the single-argument call used on older devices.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
                Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY)
                :
                Html.fromHtml(str);
    }

    /**
     * The Dialog Window Width to screen Ratio
     * @param ratio : width ratio
     */
    private void setSizeRatioWidth( double ratio) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);

        WindowManager.LayoutParams params = getWindow().getAttributes();

        // The cast truncates, so 1080 * 0.95 = 1026.0 becomes 1026, and 720 * 0.95 = 684.0 becomes
        // 684.
        params.width = (int) (dm.widthPixels * ratio);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The changed params take effect only once written back to the window.
        getWindow().setAttributes(params);
    }


    private void checkPermissions(){
        // Request code 0 is the only case that MainActivity.onRequestPermissionsResult reports to
        // the user.
        PermissionUtil.requestPermissions(mActivity, PermissionUtil.REQUEST_PERMISSIONS_ARRAY,
                0);
    }


}
