/*
 * Exercises the help screens reached from the account tab through AccountTest.account. Tickets
 * seeded into BackendServer.tickets are listed, opened and added to; FAQ answers expand on their
 * own; and a message to management is either refused or sent. Rows are read by adapter position
 * through their bound view holders, and the two recycling tests scroll far enough that row views
 * get reused.
 */
package ir.veltero.app;

import static ir.veltero.app.AccountTest.account;
import static ir.veltero.app.AccountTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import backend.BackendServer;

/** Tickets, FAQ and the message to management, each opened from the account tab. */
public class HelpTest extends AppTest {

    /**
     * Seeds a ticket for the phone the tests sign in with; an empty reply marks it unanswered, as
     * tickets 1 to 15 are below.
     */
    static void addTicket(String id, String title, String reply) {
        BackendServer.tickets.add(Map.of("id", id, "phone", "09120000001", "title", title, "user_msg", "msg " + id, "support_msg", reply));
    }

    /**
     * The row must be bound: findViewHolderForAdapterPosition returns null for a row off screen,
     * and the call then throws.
     */
    static String rowText(RecyclerView rv, int position, int id) {
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void newTicketIsListedAndARowOpensWithTheReplyOnlyWhenThereIsOne() throws Exception {
        addTicket("7", "Audio stops", "Fixed in 1.61");
        MainActivity main = account("09120000001");
        main.findViewById(R.id.ac_open_tickets).performClick();
        TicketsActivity tickets = next(main, TicketsActivity.class);
        // The first form is only opened and left with its back button, which must finish it; the
        // list of two rows later shows nothing was sent.
        tickets.findViewById(R.id.new_ticket).performClick();
        NewTicketActivity left = next(tickets, NewTicketActivity.class);
        left.findViewById(R.id.nt_back).performClick();
        assertTrue(left.isFinishing());
        tickets.findViewById(R.id.new_ticket).performClick();
        NewTicketActivity form = next(tickets, NewTicketActivity.class);
        ((TextView) form.findViewById(R.id.et_ticket_title)).setText("No sound & no PDF");
        ((TextView) form.findViewById(R.id.et_ticket_desc)).setText("Book #2 is silent");
        // The title and text hold & and #, which would split or cut a form body if not encoded;
        // both are read back intact from the list and the ticket.
        form.findViewById(R.id.submit_ticket).performClick();
        assertTrue(waitFor(form::isFinishing));
        assertEquals("پیام شما به پشتیبانی ارسال شد", ShadowToast.getTextOfLatestToast());

        // A successful send finishes the form and starts a fresh ticket list: the seeded answered
        // ticket first, the new unanswered one second, each with its own status text.
        TicketsActivity list = next(form, TicketsActivity.class);
        RecyclerView rv = list.findViewById(R.id.tickets_rv);
        assertTrue(waitFor(() -> rv.getChildCount() == 2));
        assertEquals("Audio stops", rowText(rv, 0, R.id.ticket_title));
        assertEquals("پاسخ پشتیبانی", rowText(rv, 0, R.id.ticket_status));
        assertEquals("No sound & no PDF", rowText(rv, 1, R.id.ticket_title));
        assertEquals("پاسخ کاربر", rowText(rv, 1, R.id.ticket_status));

        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShowTicketActivity mine = next(list, ShowTicketActivity.class);
        assertTrue(waitFor(() -> text(mine, R.id.ticket_title).equals("No sound & no PDF")));
        assertEquals("Book #2 is silent", text(mine, R.id.ticket_user_msg));
        // A ticket with no reply hides the support message.
        assertEquals(View.GONE, mine.findViewById(R.id.ticket_support_msg).getVisibility());

        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShowTicketActivity answered = next(list, ShowTicketActivity.class);
        assertTrue(waitFor(() -> text(answered, R.id.ticket_support_msg).equals("Fixed in 1.61")));
        assertEquals(View.VISIBLE, answered.findViewById(R.id.ticket_support_msg).getVisibility());
    }

    @Test
    public void aRecycledTicketRowDoesNotKeepThePinkOfAnotherRow() throws Exception {
        // Thirty tickets, 16 to 30 answered; 60 scrolls of 60 px move 3600 px, so the last row is
        // bound in a view used before by an unanswered row and must show the answered status in
        // the primary color.
        for (int i = 1; i <= 30; i++) addTicket(String.valueOf(i), "T" + i, i > 15 ? "answered" : "");
        MainActivity main = account("09120000001");
        main.findViewById(R.id.ac_open_tickets).performClick();
        RecyclerView rv = next(main, TicketsActivity.class).findViewById(R.id.tickets_rv);
        assertTrue(waitFor(() -> rv.getChildCount() > 0));
        for (int i = 0; i < 60; i++) rv.scrollBy(0, 60);
        assertTrue(waitFor(() -> rv.findViewHolderForAdapterPosition(29) != null));
        TextView status = rv.findViewHolderForAdapterPosition(29).itemView.findViewById(R.id.ticket_status);
        assertEquals("پاسخ پشتیبانی", status.getText().toString());
        assertEquals(app().getColor(R.color.primary), status.getCurrentTextColor());
    }

    @Test
    public void eachFaqAnswerOpensAndClosesOnItsOwn() throws Exception {
        MainActivity main = account("09120000001");
        main.findViewById(R.id.ac_open_faqs).performClick();
        RecyclerView rv = next(main, FaqsActivity.class).findViewById(R.id.faqs);
        // The server holds four FAQs by default; opening the second leaves the first open, and
        // closing the first leaves the second open.
        assertTrue(waitFor(() -> rv.getChildCount() == 4));
        View first = rv.findViewHolderForAdapterPosition(0).itemView, second = rv.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("How do I get a subscription?", rowText(rv, 0, R.id.faq_question));
        first.findViewById(R.id.faq_more).performClick();
        assertEquals(View.VISIBLE, first.findViewById(R.id.faq_desc).getVisibility());
        assertEquals("Subscriptions are sold on the website.", rowText(rv, 0, R.id.faq_desc));
        second.findViewById(R.id.faq_more).performClick();
        assertEquals(View.VISIBLE, second.findViewById(R.id.faq_desc).getVisibility());
        first.findViewById(R.id.faq_more).performClick();
        assertEquals(View.GONE, first.findViewById(R.id.faq_desc).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.faq_desc).getVisibility());

        // a recycled row starts closed
        for (int i = 5; i <= 30; i++) BackendServer.faqs.add(Map.of("id", "" + i, "question", "Q" + i, "answer", "A" + i));
        // Ids 5 to 30 added above make 30 FAQs; after the first row is opened and the list moves
        // 3600 px, each row then on screen, views reused from the open row included, must be
        // closed.
        main.findViewById(R.id.ac_open_faqs).performClick();
        RecyclerView all = next(main, FaqsActivity.class).findViewById(R.id.faqs);
        assertTrue(waitFor(() -> all.getChildCount() > 0));
        all.getChildAt(0).findViewById(R.id.faq_more).performClick();
        for (int i = 0; i < 60; i++) all.scrollBy(0, 60);
        assertTrue(waitFor(() -> all.findViewHolderForAdapterPosition(29) != null));
        for (int i = 0; i < all.getChildCount(); i++) assertEquals(View.GONE, all.getChildAt(i).findViewById(R.id.faq_desc).getVisibility());
    }

    @Test
    public void contactSendsTheMessageOrSaysTheConnectionFailed() throws Exception {
        MainActivity main = account("09120000003");
        main.findViewById(R.id.ac_open_contact_us).performClick();
        ContactUsActivity contact = next(main, ContactUsActivity.class);
        ((TextView) contact.findViewById(R.id.et_contact_msg)).setText("More kids' books & audio #2");
        // With the server down the send ends in a toast and the screen stays open, so the same
        // click is retried once the server is back.
        BackendServer.stop();
        contact.findViewById(R.id.send_contact).performClick();
        assertTrue(waitFor(() -> "وضعیت اتصال خود را بررسی کنید".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(contact.isFinishing());

        BackendServer.start();
        contact.findViewById(R.id.send_contact).performClick();
        assertTrue(waitFor(contact::isFinishing));
        assertEquals("پیام شما به مدیریت ارسال شد", ShadowToast.getTextOfLatestToast());
        // The stored message keeps the apostrophe, & and #, and carries the sender's phone.
        assertEquals("09120000003", BackendServer.contacts.get(0).get("phone"));
        assertEquals("More kids' books & audio #2", BackendServer.contacts.get(0).get("message"));
    }
}
