/*
 * Checks the gate PrivacyAgreeActivity puts in front of MainActivity. Outside a Korean locale, or
 * once agreement is stored, it finishes at once and starts MainActivity. In a Korean locale
 * without agreement it shows the policy and waits for cancel or agree. Agreement is the boolean
 * "key_privacyAgree" in the private preferences file of the same name, read through the agreement
 * field.
 */
package kr.or.pridazo.wifionoff4me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PrivacyAgreeActivityTest {

    /**
     * Robolectric resets preferences between tests, so each test begins without agreement unless
     * it writes one.
     */
    private final SharedPreferences agreement =
            RuntimeEnvironment.getApplication().getSharedPreferences("key_privacyAgree", Context.MODE_PRIVATE);

    private static void assertWentOnToMain(PrivacyAgreeActivity activity) {
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    private static String text(PrivacyAgreeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void otherLocaleGoesStraightOnToMain() {
        assertWentOnToMain(Robolectric.buildActivity(PrivacyAgreeActivity.class).setup().get());
    }

    @Test
    @Config(qualifiers = "ko")
    public void koreanLocaleShowsPolicyAndCancelClosesWithoutAgreeing() {
        // Both the bare ko qualifier and ko-rKR reach the policy screen, so the check goes by
        // language rather than by region.
        PrivacyAgreeActivity activity = Robolectric.buildActivity(PrivacyAgreeActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        assertTrue(text(activity, R.id.privacy_agree_policy_tv).startsWith("[개인정보 처리방침]\n"));
        assertTrue(text(activity, R.id.privacy_agree_content_1_tv).startsWith("위 개인정보 처리방침에 동의하시면"));

        activity.findViewById(R.id.privacy_agree_cancel_btn).performClick();
        assertTrue(activity.isFinishing());
        // Cancel starts no other screen and leaves the flag unset.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(agreement.getBoolean("key_privacyAgree", false));
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void agreeStoresTheFlagAndOpensMain() throws InterruptedException {
        PrivacyAgreeActivity activity = Robolectric.buildActivity(PrivacyAgreeActivity.class).setup().get();
        activity.findViewById(R.id.privacy_agree_ok_btn).performClick();
        // Agreeing runs on a thread of its own, which ends by finishing the activity.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            // The loop polls up to 100 times at 50 ms each, about 5 s in all, before the asserts
            // run.
            Thread.sleep(50);
        }
        assertTrue(agreement.getBoolean("key_privacyAgree", false));
        assertWentOnToMain(activity);
    }

    @Test
    @Config(qualifiers = "ko")
    public void storedAgreementGoesStraightOnToMain() {
        // commit() writes synchronously, so the flag is in place before the activity reads it.
        agreement.edit().putBoolean("key_privacyAgree", true).commit();
        assertWentOnToMain(Robolectric.buildActivity(PrivacyAgreeActivity.class).setup().get());
    }
}
