/*
 * Exercises the wallet transfer screen against BackendServer. Tests seed transfers on the server,
 * sign a phone in, open WalletTransfersActivity and read each transfer card as one pipe-joined
 * string of name, amount, reason, id and date. They cover what a buyer and a seller see, tab
 * switching and refresh, a missing or outdated login, and the pay-seller chain of form, seller
 * lookup, confirmation and server-side transfer. The expected strings show the display rules:
 * signed amounts with thousands separators, a dash for an empty purpose, and Gregorian timestamps
 * shown as Jalali dates with the clock time kept.
 */
package ir.veltero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import backend.BackendServer;

public class WalletTest extends AppTest {
    static final String SARA = "09120000001", REZA = "09120000002", MINA = "09120000003", ALI = "09120000004";

    /**
     * Looks up both phones in BackendServer.users to store their numeric ids, so each phone must
     * already exist there; ids count from 1 by list size.
     */
    static void give(String from, String to, String amount, String purpose, String at) {
        BackendServer.transfers.add(Map.of("id", String.valueOf(BackendServer.transfers.size() + 1),
                "from", String.valueOf(BackendServer.users.get(from).id), "to", String.valueOf(BackendServer.users.get(to).id),
                "amount", amount, "purpose", purpose, "created_at", at));
    }

    /**
     * Joins the card's fields with "|" in display order, so one assertion checks a whole card.
     */
    static String card(WalletTransfersActivity a, int i) {
        View c = ((ViewGroup) a.findViewById(R.id.transfersContainer)).getChildAt(i);
        return String.join("|", text(c, R.id.tvSellerName), text(c, R.id.tvAmount), text(c, R.id.tvReason),
                text(c, R.id.tvSellerId), text(c, R.id.tvDate));
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * The number of cards shown; the tests wait on it as the sign that a load has answered.
     */
    static int cards(WalletTransfersActivity a) {
        return ((ViewGroup) a.findViewById(R.id.transfersContainer)).getChildCount();
    }

    @Test
    public void accountOpensTheBuyersSentTransfers() throws Exception {
        give(SARA, MINA, "1500000", "کتاب", "2024-03-20 10:15:00");
        give(SARA, ALI, "25000", "", "2024-03-21 08:00:00");
        give(REZA, MINA, "5000", "قهوه", "2024-03-22 09:00:00");
        signIn(SARA);
        MainActivity main = open(Robolectric.buildActivity(MainActivity.class));
        // Opening the account tab makes ac_open_transfer reachable, and settle lets that tab's
        // loads finish first.
        main.findViewById(R.id.account).performClick();
        settle();
        main.findViewById(R.id.ac_open_transfer).performClick();
        WalletTransfersActivity w = next(main, WalletTransfersActivity.class);
        // Only the two transfers this buyer sent appear, and the transfer between two other users
        // is left out; a buyer gets no tab container.
        assertTrue(waitFor(() -> cards(w) == 2));
        assertEquals(View.GONE, w.findViewById(R.id.tabContainer).getVisibility());
        // Seller name, negative amount with commas, prefixed reason, seller id, then the timestamp
        // as a Jalali date with the same clock time.
        assertEquals("Mina Bookstore|-1,500,000 تومان|بابت: کتاب|شناسه فروشنده: 101|1403/01/01 10:15:00", card(w, 0));
        // An empty purpose is shown as a dash.
        assertEquals("Ali Cafe|-25,000 تومان|بابت: -|شناسه فروشنده: 102|1403/01/02 08:00:00", card(w, 1));
    }

    @Test
    public void aSellerSwitchesTabsAndRefreshReloads() throws Exception {
        give(SARA, MINA, "1500", "کتاب", "2024-03-20 10:15:00");
        give(MINA, ALI, "700", "قهوه", "2024-03-21 08:00:00");
        signIn(MINA);
        // A seller sees tabs, and the default tab lists received transfers, so only the incoming
        // one shows, with a plus sign and the sender's id.
        WalletTransfersActivity w = open(Robolectric.buildActivity(WalletTransfersActivity.class));
        assertTrue(waitFor(() -> cards(w) == 1));
        assertEquals(View.VISIBLE, w.findViewById(R.id.tabContainer).getVisibility());
        // The sender's id is read from BackendServer, where it is assigned, unlike the seller ids
        // written into the expected strings.
        String sara = String.valueOf(BackendServer.users.get(SARA).id);
        assertEquals("Sara Ahmadi|+1,500 تومان|بابت: کتاب|شناسه فرستنده: " + sara + "|1403/01/01 10:15:00", card(w, 0));
        // Checked right after the click with no wait, so switching tabs must redraw from data
        // already loaded.
        w.findViewById(R.id.btnTabSent).performClick();
        assertEquals("Ali Cafe|-700 تومان|بابت: قهوه|شناسه فروشنده: 102|1403/01/02 08:00:00", card(w, 0));

        // A transfer added after the load appears only after refresh, as the second received card,
        // while the sent tab still holds one.
        give(REZA, MINA, "900", "", "2024-03-22 09:00:00");
        w.findViewById(R.id.btnRefresh).performClick();
        assertTrue(waitFor(() -> cards(w) == 2));
        assertTrue(card(w, 1).startsWith("Reza Karimi|+900 تومان"));
        w.findViewById(R.id.btnTabSent).performClick();
        assertEquals(1, cards(w));
    }

    @Test
    public void withoutLoginNothingIsAskedAndAStaleSessionShowsTheServersMessage() throws Exception {
        // With no saved login, the screen shows its message and disables paying and refreshing.
        WalletTransfersActivity w = open(Robolectric.buildActivity(WalletTransfersActivity.class));
        TextView empty = w.findViewById(R.id.tvEmpty);
        assertEquals("اطلاعات ورود کامل نیست.", empty.getText().toString());
        assertFalse(w.findViewById(R.id.btnPaySeller).isEnabled());
        assertFalse(w.findViewById(R.id.btnRefresh).isEnabled());

        signIn(REZA);
        // The overwritten uuid is unknown to the server, which refuses, and the screen shows the
        // server's own message.
        app().getSharedPreferences("ir.veltero.app", Context.MODE_PRIVATE).edit().putString("uuid", "old").commit();
        WalletTransfersActivity stale = open(Robolectric.buildActivity(WalletTransfersActivity.class));
        TextView msg = stale.findViewById(R.id.tvEmpty);
        assertTrue(waitFor(() -> msg.getText().toString().equals("نشست شما معتبر نیست")));

        // Signing in again stores a valid uuid, and a user with no transfers gets the empty-list
        // message.
        signIn(REZA);
        WalletTransfersActivity none = open(Robolectric.buildActivity(WalletTransfersActivity.class));
        TextView nothing = none.findViewById(R.id.tvEmpty);
        assertTrue(waitFor(() -> nothing.getText().toString().equals("هنوز انتقالی ثبت نشده است.")));
    }

    /**
     * Opens the pay dialog, idles so that it is shown, fills the three fields and presses the
     * positive button; the form is returned so callers can check whether it stayed open or another
     * dialog replaced it.
     */
    static AlertDialog fill(WalletTransfersActivity w, String seller, String amount, String purpose) {
        w.findViewById(R.id.btnPaySeller).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.etSellerId)).setText(seller);
        ((EditText) d.findViewById(R.id.etAmount)).setText(amount);
        ((EditText) d.findViewById(R.id.etPurpose)).setText(purpose);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return d;
    }

    @Test
    public void payingASellerMovesTheMoneyAfterLookupAndConfirm() throws Exception {
        signIn(SARA);
        WalletTransfersActivity w = open(Robolectric.buildActivity(WalletTransfersActivity.class));
        settle();
        // The amount is typed with a thousands comma, and "1,500" must be read as 1500.
        AlertDialog form = fill(w, "101", "1,500", "کتاب صوتی");
        // The confirm dialog appears only after the seller lookup answers, so waiting for a new
        // latest dialog waits on that request.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != form));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("فروشنده: Mina Bookstore | شناسه: 101", text(confirm.getWindow().getDecorView(), R.id.tvConfirmSeller));
        assertEquals("مبلغ واریزی: 1,500 تومان", text(confirm.getWindow().getDecorView(), R.id.tvConfirmAmount));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming also closes the form it came from.
        assertFalse(form.isShowing());
        assertTrue(waitFor(() -> cards(w) == 1));
        assertEquals("واریز با موفقیت انجام شد", ShadowToast.getTextOfLatestToast());
        assertTrue(card(w, 0).startsWith("Mina Bookstore|-1,500 تومان|بابت: کتاب صوتی|شناسه فروشنده: 101"));
        // Each balance moved by 1500, which implies starting balances of 150000 for the buyer and
        // 50000 for the seller.
        assertEquals(148500, BackendServer.users.get(SARA).wallet);
        assertEquals(51500, BackendServer.users.get(MINA).wallet);
    }

    @Test
    public void theFormsChecksAnUnknownSellerAndTooLittleMoneyMoveNothing() throws Exception {
        signIn(REZA);
        WalletTransfersActivity w = open(Robolectric.buildActivity(WalletTransfersActivity.class));
        settle();
        // The form's own checks set an error on the failing field and keep the dialog open; here
        // the seller id is empty.
        AlertDialog form = fill(w, "", "100", "");
        assertEquals("شناسه فروشنده را وارد کنید", ((EditText) form.findViewById(R.id.etSellerId)).getError().toString());
        ((EditText) form.findViewById(R.id.etSellerId)).setText("101");
        ((EditText) form.findViewById(R.id.etAmount)).setText("0.00");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("مبلغ باید بزرگتر از صفر باشد", ((EditText) form.findViewById(R.id.etAmount)).getError().toString());
        assertTrue(form.isShowing());
        // Dismissed so that the next fill's dialog becomes the latest one.
        form.dismiss();

        // For unknown id 999 the lookup fails and a toast appears, and no confirm dialog opens, so
        // the form is still the latest dialog.
        AlertDialog unknown = fill(w, "999", "100", "");
        assertTrue(waitFor(() -> "فروشنده‌ای با این شناسه پیدا نشد".equals(ShadowToast.getTextOfLatestToast())));
        assertSame(unknown, ShadowAlertDialog.getLatestAlertDialog());

        // 25000 is more than this user's balance of 20000; the lookup passes and the confirm
        // dialog opens, but the server refuses the transfer, leaving both wallets and the transfer
        // list unchanged.
        AlertDialog big = fill(w, "102", "25000", "");
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != big));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> "موجودی کیف پول کافی نیست".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(20000, BackendServer.users.get(REZA).wallet);
        assertEquals(0, BackendServer.users.get(ALI).wallet);
        assertTrue(BackendServer.transfers.isEmpty());
    }
}
