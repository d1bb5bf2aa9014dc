/*
 * Tests the account tab and the screens it opens against BackendServer, whose users map the tests
 * change and read. Each test signs a phone in, opens MainActivity and taps the account item, then
 * checks shown text, started activities, toasts and the server's stored data; waitFor polls for
 * values that only arrive after a network reply.
 */
package ir.veltero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import backend.BackendServer;

public class AccountTest extends AppTest {

    /** Signs the phone in, opens MainActivity and taps the account item of the bottom bar. */
    static MainActivity account(String phone) throws Exception {
        // Sign-in runs before MainActivity is built, so the activity starts for that phone.
        signIn(phone);
        MainActivity main = open(Robolectric.buildActivity(MainActivity.class));
        main.findViewById(R.id.account).performClick();
        // Runs the fragment switch caused by the click now, so the tab's views exist when the
        // caller looks them up.
        main.getSupportFragmentManager().executePendingTransactions();
        return main;
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void accountTabShowsTheCachedInfoThenTheServers() throws Exception {
        // Server-side values the reply will carry; rem_sub is later read back from ac_vip as 30.
        BackendServer.users.get("09120000001").vip = "1";
        BackendServer.users.get("09120000001").rem_sub = "30";
        // This cached copy is what the tab shows before the reply arrives: empty name, wallet
        // 5000, 2 referrals.
        app().getSharedPreferences("ir.veltero.app", Context.MODE_PRIVATE).edit().putString("accInfo",
                "{\"user\":[{\"name\":\"\",\"wallet\":\"5000\",\"referral_count\":\"2\",\"rem_sub\":\"0\"}]}").commit();
        MainActivity main = account("09120000001");
        assertEquals("09120000001", text(main, R.id.ac_phone_nubmer));
        // An empty cached name is shown as the placeholder text.
        assertEquals("بدون نام", text(main, R.id.ac_name));
        // The wallet is formatted with a thousands separator and the currency word: 5000 becomes
        // 5,000.
        assertEquals("5,000 تومان", text(main, R.id.ac_wallet));
        assertEquals("2 دعوت شده", text(main, R.id.ac_referral));
        // Once the server replies, every field takes its data: the server's name, a wallet of
        // 150000 shown as 150,000, and 0 referrals.
        assertTrue(waitFor(() -> text(main, R.id.ac_name).equals("Sara Ahmadi")));
        assertEquals("150,000 تومان", text(main, R.id.ac_wallet));
        assertEquals("0 دعوت شده", text(main, R.id.ac_referral));
        assertEquals("30", text(main, R.id.ac_vip));

        // a cached copy without rem_sub (an older form) does not stop the tab: the server's copy replaces it
        app().getSharedPreferences("ir.veltero.app", Context.MODE_PRIVATE).edit().putString("accInfo",
                "{\"user\":[{\"name\":\"Old\",\"wallet\":\"5000\",\"referral_count\":\"2\"}]}").commit();
        // A fresh MainActivity goes through the same cached-then-server path, this time starting
        // from the older cache.
        MainActivity again = account("09120000001");
        assertTrue(waitFor(() -> text(again, R.id.ac_vip).equals("30")));
    }

    @Test
    public void editProfileSavesNameAndUsernameAndTheAccountTabShowsTheName() throws Exception {
        MainActivity main = account("09120000002");
        assertTrue(waitFor(() -> text(main, R.id.ac_name).equals("Reza Karimi")));
        main.findViewById(R.id.ac_open_ep).performClick();
        EditProfileActivity ep = next(main, EditProfileActivity.class);
        ((TextView) ep.findViewById(R.id.et_name)).setText("Reza Nouri");
        ((TextView) ep.findViewById(R.id.et_uname)).setText("sara");
        ep.findViewById(R.id.edit_info_submit).performClick();
        // The taken username is rejected; the server's message becomes the toast and the screen
        // stays open.
        assertTrue(waitFor(() -> "این نام کاربری قبلا ثبت شده است".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(ep.isFinishing());
        ((TextView) ep.findViewById(R.id.et_uname)).setText("reza_n");
        ep.findViewById(R.id.edit_info_submit).performClick();
        // A free username is accepted: the screen closes, the saved toast shows and the server
        // holds both new values.
        assertTrue(waitFor(ep::isFinishing));
        assertEquals("اطلاعات شما ذخیره شد", ShadowToast.getTextOfLatestToast());
        assertEquals("Reza Nouri", BackendServer.users.get("09120000002").name);
        assertEquals("reza_n", BackendServer.users.get("09120000002").username);
        // The account tab underneath updates without being reopened, through the reload done on
        // success.
        assertTrue(waitFor(() -> text(main, R.id.ac_name).equals("Reza Nouri")));
    }

    @Test
    public void referShowsCopiesAndSharesTheCode() throws Exception {
        MainActivity main = account("09120000001");
        main.findViewById(R.id.ac_open_refer).performClick();
        ReferActivity refer = next(main, ReferActivity.class);
        assertTrue(waitFor(() -> text(refer, R.id.ref_code).equals("SARA01")));
        refer.findViewById(R.id.ref_copy).performClick();
        ClipboardManager clip = (ClipboardManager) refer.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("SARA01", clip.getPrimaryClip().getItemAt(0).getText().toString());
        refer.findViewById(R.id.ref_share).performClick();
        // Share starts a chooser wrapping an ACTION_SEND whose text ends with the code.
        Intent chooser = shadowOf(refer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("SARA01"));
    }

    @Test
    public void supportLoadsTheSupportPage() throws Exception {
        MainActivity main = account("09120000001");
        main.findViewById(R.id.o_tickets).performClick();
        SupportActivity support = next(main, SupportActivity.class);
        // The shadow WebView reports the last URL given to loadUrl, here the base URL plus
        // support/.
        String url = shadowOf((WebView) support.findViewById(R.id.webview_support)).getLastLoadedUrl();
        assertEquals("https://app-server.example/support/", url);
        // A real request to that address confirms the test backend serves the page with HTTP 200.
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
    }
}
