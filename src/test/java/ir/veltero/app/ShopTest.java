/*
 * Tests the shop through the UI and BackendServer's users and orders. They cover the category
 * lists on the main screen's shop tab, search, book pages, order-form checks, wallet and online
 * payment, the orders list, and the coffee address form. count, row, text, type and toastAfter are
 * shared view helpers. payScreen chains a book page, a filled order form and the pay screen. SARA
 * and REZA are the phones signed in before each flow, and the balance checks show their wallets at
 * 150,000 and 20,000.
 */
package ir.veltero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import backend.BackendServer;

public class ShopTest extends AppTest {
    static final String SARA = "09120000001", REZA = "09120000002";

    static int count(View rv) {
        RecyclerView.Adapter<?> a = ((RecyclerView) rv).getAdapter();
        // Returns 0 when there is no adapter yet, so waitFor can poll a list before its data
        // arrives.
        return a == null ? 0 : a.getItemCount();
    }

    static View row(View rv, int position) {
        // Idling first lets pending layout run. findViewHolderForAdapterPosition gives null for a
        // position that has not been laid out.
        shadowOf(Looper.getMainLooper()).idle();
        return ((RecyclerView) rv).findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void type(View v, int id, String text) {
        ((EditText) v.findViewById(id)).setText(text);
    }

    static String toastAfter(View button) {
        // The reset keeps an earlier toast from being returned. If no toast appears before waitFor
        // gives up, the method returns null.
        ShadowToast.reset();
        button.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void shopTabShowsThreeCategoriesAndMoreOpensOne() throws Exception {
        signIn(SARA);
        MainActivity main = open(Robolectric.buildActivity(MainActivity.class));
        main.findViewById(R.id.todolist).performClick();
        settle();
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).view.performClick();
        View adults = main.findViewById(R.id.shop_books), kids = main.findViewById(R.id.shop_kid_books),
                original = main.findViewById(R.id.shop_ol_books);
        // Each category shows 5 books on the tab.
        assertTrue(waitFor(() -> count(adults) == 5 && count(kids) == 5 && count(original) == 5));
        assertEquals("The Little Black Fish", text(row(kids, 0), R.id.book_title));
        assertEquals("35,000 تومان", text(row(kids, 0), R.id.book_price));
        assertEquals("English Grammar in Use", text(row(original, 0), R.id.book_title));

        // The "more" button for the kids category opens its full list, which holds 6 books against
        // the 5 shown on the tab.
        main.findViewById(R.id.shop_more_2).performClick();
        AllShopBooksActivity all = next(main, AllShopBooksActivity.class);
        assertEquals("کتب کودک", text(all.findViewById(android.R.id.content), R.id.ab_title));
        assertTrue(waitFor(() -> count(all.findViewById(R.id.all_books)) == 6));
    }

    @Test
    public void searchFindsBooksAndARowOpensItsPageWhoseOrderFormChecksItsFields() throws Exception {
        signIn(SARA);
        MainActivity main = open(Robolectric.buildActivity(MainActivity.class));
        main.findViewById(R.id.todolist).performClick();
        settle();
        main.findViewById(R.id.open_search).performClick();
        SearchActivity search = next(main, SearchActivity.class);
        View page = search.findViewById(android.R.id.content), results = search.findViewById(R.id.search_rv);
        type(page, R.id.et_search, "zzz");
        // A query with no match shows the not-found toast.
        assertEquals("کتابی یافت نشد", toastAfter(search.findViewById(R.id.search_btn)));
        type(page, R.id.et_search, "little");
        search.findViewById(R.id.search_btn).performClick();
        // "little" matches two books, and row 1 is The Little Prince.
        assertTrue(waitFor(() -> count(results) == 2));

        row(results, 1).performClick();
        ShopBookActivity book = next(search, ShopBookActivity.class);
        View bookPage = book.findViewById(android.R.id.content);
        assertTrue(waitFor(() -> text(bookPage, R.id.sb_title).equals("The Little Prince")));
        assertEquals("Antoine de Saint-Exupery", text(bookPage, R.id.sb_writer));
        // The book page shows the price as bare digits, while the lists show it grouped with the
        // currency.
        assertEquals("40000", text(bookPage, R.id.price_tv));

        book.findViewById(R.id.sb_pay).performClick();
        NewOrderActivity form = next(book, NewOrderActivity.class);
        View f = form.findViewById(android.R.id.content), submit = form.findViewById(R.id.submit_order);
        type(f, R.id.et_order_fname, "سارا");
        type(f, R.id.et_order_pnumber, "0912000000");
        type(f, R.id.et_order_pcode, "123456789");
        // The fields are checked in order. A 10-digit phone fails first, even though the postal
        // code (9 digits) is also wrong.
        assertEquals("فرمت شماره تلفن اشتباه است", toastAfter(submit));
        type(f, R.id.et_order_pnumber, "09120000001");
        // With the phone valid, the 9-digit postal code is the next failure.
        assertEquals("کدپستی اشتباه", toastAfter(submit));
        type(f, R.id.et_order_pcode, "1234567890");
        // With both formats valid, the empty last name and address give the missing-data toast.
        assertEquals("اطلاعات ناقص", toastAfter(submit));
        type(f, R.id.et_order_lname, "احمدی");
        type(f, R.id.et_order_address, "تهران");
        submit.performClick();
        next(form, PayActivity.class);
    }

    /** A shop row's page, its order form filled in, and the pay screen it leads to. */
    static PayActivity payScreen(String bookId, String address) {
        // Opens the book by its "book_id" extra and waits until its price has loaded before
        // pressing pay.
        ShopBookActivity book = open(Robolectric.buildActivity(ShopBookActivity.class,
                new Intent(app(), ShopBookActivity.class).putExtra("book_id", bookId)));
        View bookPage = book.findViewById(android.R.id.content);
        assertTrue(waitFor(() -> !text(bookPage, R.id.price_tv).isEmpty()));
        book.findViewById(R.id.sb_pay).performClick();
        NewOrderActivity form = next(book, NewOrderActivity.class);
        View f = form.findViewById(android.R.id.content);
        type(f, R.id.et_order_fname, "سارا");
        type(f, R.id.et_order_lname, "احمدی");
        type(f, R.id.et_order_pnumber, "09120000001");
        type(f, R.id.et_order_pcode, "1234567890");
        type(f, R.id.et_order_address, address);
        form.findViewById(R.id.submit_order).performClick();
        PayActivity pay = next(form, PayActivity.class);
        // The wallet line ends in the currency word only after the balance has arrived, so callers
        // can read it directly.
        assertTrue(waitFor(() -> text(pay.findViewById(android.R.id.content), R.id.pay_wallet).endsWith("تومان")));
        return pay;
    }

    @Test
    public void walletPaysTheOrderWhichOrdersThenListsAndOpens() throws Exception {
        signIn(SARA);
        // The address holds #, & and Persian digits, and the order must store it unchanged.
        PayActivity pay = payScreen("1", "تهران، خیابان آزادی #12 & واحد ۳");
        assertEquals("150,000 تومان", text(pay.findViewById(android.R.id.content), R.id.pay_wallet));
        pay.findViewById(R.id.pay_lay_wallet).performClick();
        assertEquals("خرید موفقیت آمیز بود", toastAfter(pay.findViewById(R.id.btn_pay)));
        // Book 1 costs 85,000, so paying from a 150,000 wallet leaves 65,000.
        assertEquals(65000, BackendServer.users.get(SARA).wallet);
        Map<String, String> order = BackendServer.orders.get(0);
        // A wallet payment records the wallet label as the refId, rather than a gateway reference.
        assertEquals("کیف پول", order.get("refId"));
        assertEquals("تهران، خیابان آزادی #12 & واحد ۳", order.get("o_address"));
        assertEquals("احمدی", order.get("o_lname"));
        assertEquals("85000", order.get("price"));
        assertTrue(pay.isFinishing());
        // A successful purchase finishes the pay screen and starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());

        OrdersActivity orders = open(Robolectric.buildActivity(OrdersActivity.class));
        View list = orders.findViewById(R.id.orders_rv);
        assertTrue(waitFor(() -> count(list) == 1));
        assertEquals("Rumi: Selected Poems", text(row(list, 0), R.id.order_title));
        row(list, 0).performClick();
        ShopBookActivity book = next(orders, ShopBookActivity.class);
        assertTrue(waitFor(() -> text(book.findViewById(android.R.id.content), R.id.sb_title).equals("Rumi: Selected Poems")));
    }

    @Test
    public void onlinePaymentAndTopUpMeetAnUnpaidGatewayAndChangeNothing() throws Exception {
        signIn(REZA);
        PayActivity pay = payScreen("2", "شیراز");
        // Online payment fails at the gateway request and shows an error toast.
        assertEquals("خطا در ایجاد درخواست پرداخت", toastAfter(pay.findViewById(R.id.btn_pay)));
        // the wallet is short (20,000 for 60,000): a top-up of the difference, refused the same way
        pay.findViewById(R.id.pay_lay_wallet).performClick();
        assertEquals("خطا در ایجاد درخواست پرداخت", toastAfter(pay.findViewById(R.id.btn_pay)));
        settle();
        Intent started = shadowOf(pay).getNextStartedActivity();
        // No ACTION_VIEW intent was started, so no gateway page was opened.
        assertTrue(started == null || !Intent.ACTION_VIEW.equals(started.getAction()));
        // After both refusals the wallet, the orders and vip are all unchanged.
        assertEquals(20000, BackendServer.users.get(REZA).wallet);
        assertTrue(BackendServer.orders.isEmpty());
        assertEquals("0", BackendServer.users.get(REZA).vip);
    }

    @Test
    public void coffeeAddressIsSentAndTheAnswerShown() throws Exception {
        signIn(SARA);
        EnterAddressActivity page = open(Robolectric.buildActivity(EnterAddressActivity.class));
        // The address, including &, must reach the user's record unchanged.
        type(page.findViewById(android.R.id.content), R.id.coffee_address, "کافه نادری، خیابان جمهوری & ۱۲");
        assertEquals("آدرس شما ثبت شد", toastAfter(page.findViewById(R.id.enter_address_submit)));
        assertEquals("کافه نادری، خیابان جمهوری & ۱۲", BackendServer.users.get(SARA).coffee_address);
        next(page, LoginCompletedActivity.class);
    }
}
