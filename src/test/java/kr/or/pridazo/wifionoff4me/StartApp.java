/*
 * Launches the app the way the launcher would, then prints the visible text of the screen where it
 * settles and of any dialog still showing. While the current activity is finishing and has started
 * another, that next activity replaces it, so a gate screen is followed through to the screen
 * after it.
 */
package kr.or.pridazo.wifionoff4me;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start in its host, not a test: `mvn test -Dtest=StartApp`. Taps the launcher icon,
 * follows the launcher to the screen it opens and prints the texts a person sees there.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the manifest's launcher activity for this package.
        Activity activity = launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The loop stops once an activity stays open or starts nothing. A finishing activity with
        // no next intent is printed as it is.
        while (activity.isFinishing() && next != null) {
            activity = launch(next);
            next = shadowOf(activity).getNextStartedActivity();
        }
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the named component is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void print(View view) {
        // A view that is GONE or INVISIBLE is skipped together with all its children, whatever
        // their own visibility.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
