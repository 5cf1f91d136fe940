/*
 * Gates entry to MainActivity: a user who has agreed before, or whose locale is not Korean, is
 * sent straight on and this screen finishes. Otherwise it shows the policy and agreement texts
 * from assets with two buttons. Agreeing stores a flag in a private preferences file and
 * continues; cancelling just closes. The flag is the only state kept between launches.
 */
package kr.or.pridazo.wifionoff4me;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

import kr.or.pridazo.wifionoff4me.utils.UtilStatic;

public class PrivacyAgreeActivity extends Activity {

    private static final String TAG = PrivacyAgreeActivity.class.getSimpleName();

    TextView privacy_agree_title_tv;
    TextView privacy_agree_policy_tv;
    TextView privacy_agree_content_1_tv;
    Button privacy_agree_ok_btn;
    Button privacy_agree_cancel_btn;

    SharedPreferences mSharedPreferences;
    SharedPreferences.Editor mSharedPreferencesEditor;

    Context mContext;

    /**
     * Used both as the preferences file name and as the boolean key inside it.
     */
    String key_privacyAgree = "key_privacyAgree";


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        mSharedPreferences = getSharedPreferences(key_privacyAgree, MODE_PRIVATE);
        mSharedPreferencesEditor = mSharedPreferences.edit();

        // The stored flag is checked before the locale, so a user who agreed keeps skipping this
        // screen after switching locale.
        if (isPrivacyAgree() ) {
            goMainActivity();
        } else {

            // Locale.equals compares language, country and variant, so only exactly ko or ko_KR
            // show the screen; ko with any other country skips it.
            Locale locale_curr = getCurrentLocale(mContext);

            // the agreement screen is only shown for Korean locales
            if(! locale_curr.equals(Locale.KOREAN)  && ! locale_curr.equals(Locale.KOREA)) {

                goMainActivity();

            } else {

                // The layout is inflated only on this path, which setUI needs to find its views.
                setContentView(R.layout.activity_privacy_agree);

                setUI();
            }
        }
    }

    private void setUI() {

        privacy_agree_title_tv = findViewById(R.id.privacy_agree_title_tv);

        privacy_agree_policy_tv = findViewById(R.id.privacy_agree_policy_tv);
        // Lets each long asset text scroll inside its own TextView.
        privacy_agree_policy_tv.setMovementMethod(new ScrollingMovementMethod());
        String content1 = UtilStatic.readTextFileFromAssets(mContext, "text/privacy_policy.txt");
        privacy_agree_policy_tv.setText(content1);

        privacy_agree_content_1_tv = findViewById(R.id.privacy_agree_content_1_tv);
        privacy_agree_content_1_tv.setMovementMethod(new ScrollingMovementMethod());
        String content = UtilStatic.readTextFileFromAssets(mContext, "text/privacy_agree.txt");
        privacy_agree_content_1_tv.setText(content);

        privacy_agree_ok_btn = findViewById(R.id.privacy_agree_ok_btn);
        privacy_agree_cancel_btn = findViewById(R.id.privacy_agree_cancel_btn);

        privacy_agree_ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving the flag and starting MainActivity run on a new thread; goMainActivity
                // also finishes this activity.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        isPrivacyAgree_setTrue();
                        goMainActivity();
                    }
                }).start();
            }
        });


        privacy_agree_cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without writing the flag, so the next launch asks again.
                finish();
            }
        });

    }

    /**
     * From API 24 the first entry of the configured locale list is used; earlier versions read the
     * single locale field.
     */
    private Locale getCurrentLocale(Context context) {
        Locale locale_curr = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale_curr = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale_curr = context.getResources().getConfiguration().locale;
        }
        return locale_curr;
    }


    private void goMainActivity() {
        startActivity(new Intent(mContext, MainActivity.class));
        // Finishing removes this gate from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }

    private boolean isPrivacyAgree() {
        return mSharedPreferences.getBoolean(key_privacyAgree, false);
    }

    private void isPrivacyAgree_setTrue() {
        mSharedPreferencesEditor.putBoolean(key_privacyAgree, true);
        // apply writes to disk asynchronously, while the in-memory preferences hold true at once.
        mSharedPreferencesEditor.apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
