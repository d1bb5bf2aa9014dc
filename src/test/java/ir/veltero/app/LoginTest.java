/*
 * Runs the sign-in flows end to end against BackendServer, whose users map and codes are read
 * directly to check the effects. The helpers chain together: welcome presses a Welcome button and
 * expects that screen to finish, phoneStep continues from whichever activity started LoginActivity
 * and waits until the backend holds a code for the phone, and enterCode submits a code. prefs
 * reads the "ir.veltero.app" preferences, which hold isLogged, phone_number, uuid and username.
 * The tests cover a known phone, a new phone with a referral, username log-in, abandoning the
 * username form, and two ways a session ends.
 */
package ir.veltero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

public class LoginTest extends AppTest {

    static SharedPreferences prefs() {
        return app().getSharedPreferences("ir.veltero.app", Context.MODE_PRIVATE);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * The button press must finish Welcome, so every flow built on this helper starts from a
     * closed welcome screen.
     */
    static WelcomeActivity welcome(int button) {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(button).performClick();
        assertTrue(welcome.isFinishing());
        return welcome;
    }

    /** LoginActivity (started by from) -> phone -> the code the stand-in printed; returns the verify screen. */
    static LoginVerifyCodeActivity phoneStep(Activity from, String phone) {
        LoginActivity login = next(from, LoginActivity.class);
        type(login, R.id.et_phone_number, phone);
        login.findViewById(R.id.btn_go_verify).performClick();
        // The poll passes only once the backend has issued a code for this phone, which proves the
        // phone request reached it before the verify screen is expected.
        assertTrue(waitFor(() -> BackendServer.codeFor(phone) != null));
        return next(login, LoginVerifyCodeActivity.class);
    }

    static void enterCode(LoginVerifyCodeActivity verify, String code) {
        type(verify, R.id.et_verify_code, code);
        verify.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void knownPhoneLogsInWithTheSmsCodeAndReachesHome() {
        LoginVerifyCodeActivity verify = phoneStep(welcome(R.id.goPhoneLogin), "09120000001");

        // A wrong code shows the error toast and keeps the verify screen open.
        enterCode(verify, "0");
        assertTrue(waitFor(() -> "کد وارد شده صحیح نیست".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(verify.isFinishing());

        enterCode(verify, BackendServer.codeFor("09120000001"));
        assertTrue(waitFor(verify::isFinishing));
        // A successful check stores the session flag, the phone and a non-empty uuid.
        assertEquals("yes", prefs().getString("isLogged", ""));
        assertEquals("09120000001", prefs().getString("phone_number", ""));
        assertFalse(prefs().getString("uuid", "").isEmpty());
        LoginCompletedActivity done = next(verify, LoginCompletedActivity.class);
        done.findViewById(R.id.complete_login).performClick();
        MainActivity main = next(done, MainActivity.class);
        // the reports answer only with this phone's uuid
        TextView gifted = main.findViewById(R.id.report_gifted_money);
        assertTrue(waitFor(() -> gifted.getText().toString().equals("0 تومان")));
        assertFalse(main.isFinishing());
    }

    @Test
    public void newPhoneRegistersAndAFriendsCodeLinksThem() {
        // A phone with no account goes on to ReferralActivity instead of straight to
        // LoginCompletedActivity.
        LoginVerifyCodeActivity verify = phoneStep(welcome(R.id.goPhoneLogin), "09121111111");
        enterCode(verify, BackendServer.codeFor("09121111111"));
        assertTrue(waitFor(verify::isFinishing));
        ReferralActivity referral = next(verify, ReferralActivity.class);
        type(referral, R.id.et_referral_code, "SARA01");
        referral.findViewById(R.id.btn_add_referral).performClick();
        next(referral, LoginCompletedActivity.class);
        BackendServer.User sara = BackendServer.users.get("09120000001");
        // Entering the friend's code "SARA01" credits the user stored under 09120000001 with one
        // referral and 10000 of gifted money.
        assertTrue(waitFor(() -> sara.referral_count == 1));
        assertEquals(10000, sara.gifted_money);
        assertTrue(BackendServer.users.containsKey("09121111111"));
    }

    @Test
    public void referralRejectsAnUnknownCodeAndSkipGoesOnWithout() throws Exception {
        signIn("09121111111");
        ReferralActivity referral = Robolectric.buildActivity(ReferralActivity.class).setup().get();
        // An unknown code still moves on to LoginCompletedActivity. settle lets any pending
        // request finish, and then no user's referral count has changed.
        type(referral, R.id.et_referral_code, "NOPE 99");
        referral.findViewById(R.id.btn_add_referral).performClick();
        next(referral, LoginCompletedActivity.class);
        settle();
        assertTrue(BackendServer.users.values().stream().allMatch(u -> u.referral_count == 0));

        referral = Robolectric.buildActivity(ReferralActivity.class).setup().get();
        // Skip moves on without sending any code.
        referral.findViewById(R.id.referral_skip).performClick();
        next(referral, LoginCompletedActivity.class);
        assertTrue(referral.isFinishing());
    }

    @Test
    public void usernameLogInLinksTheAccountToTheNewPhone() {
        UnLoginActivity un = next(welcome(R.id.goUsernameLogin), UnLoginActivity.class);
        type(un, R.id.et_username, "sara");
        type(un, R.id.et_password, "wrong");
        // A wrong password shows an error toast and keeps the form open.
        un.findViewById(R.id.btn_go_login).performClick();
        assertTrue(waitFor(() -> "نام کاربری یا رمز اشتباه!".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(un.isFinishing());

        type(un, R.id.et_password, "sara123");
        un.findViewById(R.id.btn_go_login).performClick();
        assertTrue(waitFor(un::isFinishing));
        // A correct password stores the username, and the flow then continues to the phone step.
        assertEquals("sara", prefs().getString("username", ""));
        LoginVerifyCodeActivity verify = phoneStep(un, "09121111111");
        enterCode(verify, BackendServer.codeFor("09121111111"));
        assertTrue(waitFor(verify::isFinishing));
        next(verify, ReferralActivity.class);
        // The account's name now sits under the new phone's key, and the old phone's key is gone
        // from users.
        assertEquals("Sara Ahmadi", BackendServer.users.get("09121111111").name);
        assertFalse(BackendServer.users.containsKey("09120000001"));
    }

    @Test
    public void backOnTheUsernameFormClearsTheHalfDoneLogIn() {
        // Pre-seeds a username log-in that stopped before the phone step.
        prefs().edit().putString("username", "sara").putString("phone_number", "09121111111").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.un_go_unlogin).performClick();
        UnLoginActivity un = next(login, UnLoginActivity.class);
        un.onBackPressed();
        assertTrue(un.isFinishing());
        // Pressing back on the username form clears every stored preference, not just the
        // username.
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void accountLogOutAndAForeignTokenBothEndTheSession() throws Exception {
        // Both logout buttons are tried on a fresh sign-in each time. Each one must open Welcome,
        // finish MainActivity and drop isLogged.
        for (int button : new int[]{R.id.ac_logout, R.id.ac_logout_lay}) {
            signIn("09120000002");
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.btm_nav.setSelectedItemId(R.id.account);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            main.findViewById(button).performClick();
            next(main, WelcomeActivity.class);
            assertTrue(main.isFinishing());
            assertFalse(prefs().contains("isLogged"));
        }

        // Reza's uuid is stored under Sara's signed-in session. MainActivity then finishes, goes
        // to LoginActivity and clears the flag.
        String rezas = signIn("09120000002");
        signIn("09120000001");
        prefs().edit().putString("uuid", rezas).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(waitFor(main::isFinishing));
        next(main, LoginActivity.class);
        assertFalse(prefs().contains("isLogged"));
    }
}
