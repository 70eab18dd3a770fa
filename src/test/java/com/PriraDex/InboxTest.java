/*
 * Inbox screen tests on top of MailTestBase's mail server and activity helpers. Each test delivers
 * messages, saves the account, opens the inbox or bin from the launcher on slot 2, waits for the
 * list, and checks rows by adapter position. There are two rows per message, newest first. row,
 * chooseFromMenu and count are the shared steps: reading a row's text, driving the popup menu, and
 * counting messages on the server.
 */
package com.PriraDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import javax.mail.Folder;
import javax.mail.Store;

public class InboxTest extends MailTestBase {

    static String row(RecyclerView list, int position) {
        // RecyclerView holds views only for visible rows, so the row is scrolled into view and
        // layout is given 100 ms before the holder is looked up.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.text)).getText().toString();
    }

    /** Account slot 2 chosen on the launcher, then its Inbox or Bin button. */
    static Activity openFromLauncher(int button) {
        Activity launcher = launcherOnSlot2().get();
        launcher.findViewById(button).performClick();
        return open(launcher, Inbox_All.class);
    }

    static void chooseFromMenu(Activity inbox, int item) {
        // The menu view is clicked to create the popup, then the registered listener is called
        // directly with the item, with no touch on the popup itself.
        inbox.findViewById(R.id.menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    int count(String folderName) throws Exception {
        try (Store store = store()) {
            Folder folder = store.getFolder(folderName);
            // -1 separates a folder that doesn't exist from an empty one.
            return folder.exists() ? folder.getMessageCount() : -1;
        }
    }

    @Test
    public void newFilterListsUnseenNewestFirstAndMenuSwitchesToAll() throws Exception {
        deliver("a@one.pl", "first", "body one", false);
        deliver("b@two.pl", "second", "body two", true);
        deliver("c@three.pl", "third", "body three", false);
        saveAccount(PASSWORD);
        Activity inbox = openFromLauncher(R.id.inbox);
        RecyclerView list = loadedList(inbox);
        // Two unseen messages give 4 rows, newest first: row 0 is the third message's sender and
        // row 1 its subject.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("c@three.pl", row(list, 0));
        assertEquals("third", row(list, 1));
        assertEquals("a@one.pl", row(list, 2));
        assertEquals("first", row(list, 3));

        chooseFromMenu(inbox, R.id.wszystkie);
        list = loadedList(inbox);
        assertEquals("All messages", ((TextView) inbox.findViewById(R.id.textView4)).getText().toString());
        // All three messages give 6 rows, with the seen message's sender in the middle at row 2.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("b@two.pl", row(list, 2));
        try (Store store = store()) {
            // Listing all messages leaves both unseen messages unseen.
            assertEquals(2, store.getFolder("INBOX").getUnreadMessageCount());
        }

        deliver("d@four.pl", "fourth", "body four", false);
        chooseFromMenu(inbox, R.id.nowe);
        list = loadedList(inbox);
        assertEquals("New messages", ((TextView) inbox.findViewById(R.id.textView4)).getText().toString());
        // Still 6 rows: after the fourth delivery the new filter lists three unseen messages, with
        // the newest at row 0.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("d@four.pl", row(list, 0));

        chooseFromMenu(inbox, R.id.info);
        Activity help = open(inbox, Info_Inbox.class);
        // getUrls returns link spans, so the help text must contain at least one link.
        assertTrue(((TextView) help.findViewById(R.id.text1)).getUrls().length > 0);
    }

    @Test
    public void allListWorkerReadsThroughTheOpenFolderAndThenClosesIt() throws Exception {
        deliver("b@two.pl", "second", "body two", true);
        saveAccount(PASSWORD);
        GlobalClass.setMessageFilter("all_msg");
        GlobalClass.setAction(3);
        MailSyncer syncer = new MailSyncer();
        syncer.syncMail(RuntimeEnvironment.getApplication());
        // syncMail returns with the folder still open. The body-loading worker keeps it open and
        // closes both folder and store only after the bodies are in.
        assertTrue(syncer.folder.isOpen());
        waitFor(MailTestBase::bodiesLoaded);
        waitFor(() -> !syncer.folder.isOpen() && !syncer.store.isConnected());
    }

    @Test
    public void moreButtonWidensTheWindow() throws Exception {
        for (int i = 1; i <= 25; i++)
            deliver("s" + i + "@x.pl", "subject " + i, "body", false);
        saveAccount(PASSWORD);
        Activity inbox = openFromLauncher(R.id.inbox);
        RecyclerView list = loadedList(inbox);
        // 25 messages but 40 rows, so the first window holds 20 messages; subject 25, the newest,
        // is at row 1.
        assertEquals(40, list.getAdapter().getItemCount());
        assertEquals("subject 25", row(list, 1));
        View more = inbox.findViewById(R.id.next50msg);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        list = loadedList(inbox);
        // After the button all 25 messages show in 50 rows, with the oldest subject at the last
        // row, 49.
        assertEquals(50, list.getAdapter().getItemCount());
        assertEquals("subject 1", row(list, 49));

        deliver("new@x.pl", "subject 26", "body", false);
        inbox.findViewById(R.id.fab_refresh).performClick();
        list = loadedList(inbox);
        // Refresh keeps the widened window: 26 messages give 52 rows, with the newest subject at
        // row 1.
        assertEquals(52, list.getAdapter().getItemCount());
        assertEquals("subject 26", row(list, 1));
    }

    @Test
    public void senderAddedFromInboxIsMovedToSpamCleanerAtRefresh() throws Exception {
        deliver("spam@bad.pl", "buy now", "spam", false);
        deliver("friend@good.pl", "hello", "hi", false);
        saveAccount(PASSWORD);
        Activity inbox = openFromLauncher(R.id.inbox);
        RecyclerView list = loadedList(inbox);
        assertEquals("spam@bad.pl", row(list, 2));
        // Row 2 is the older message's sender. Tapping its text opens a confirmation dialog, and
        // accepting it adds the address to the place2 list.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.text).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences place = inbox.getSharedPreferences("place2", Context.MODE_PRIVATE);
        // The address is stored three ways: as entry Lp.0, as a count, and as a JSON array in
        // spam_list.
        assertEquals("spam@bad.pl", place.getString("Lp.0", ""));
        assertEquals(1, place.getInt("count", 0));
        assertEquals("[\"spam@bad.pl\"]", place.getString("spam_list", ""));
        // A second tap on the same sender shows a toast instead of adding a duplicate entry.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.text).performClick();
        assertEquals("Adres jest już na liście spamu", ShadowToast.getTextOfLatestToast());

        inbox.findViewById(R.id.fab_refresh).performClick();
        list = loadedList(inbox);
        // After refresh, one message (2 rows) is left in INBOX and one sits in SpamCleaner; the
        // account's L1 and L2 counters each show 1.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("friend@good.pl", row(list, 0));
        assertEquals(1, count("INBOX"));
        assertEquals(1, count("SpamCleaner"));
        SharedPreferences account = inbox.getSharedPreferences("Login_2", Context.MODE_PRIVATE);
        assertEquals(1, account.getInt("L1", 0));
        assertEquals(1, account.getInt("L2", 0));
    }

    @Test
    public void wrongPasswordShowsConnectionError() throws Exception {
        deliver("a@one.pl", "first", "body", false);
        saveAccount("zle-haslo");
        RecyclerView list = loadedList(openFromLauncher(R.id.inbox));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Connection error:  LOGIN failed."));
        // The list may have no adapter at all when the login fails.
        assertEquals(0, list.getAdapter() == null ? 0 : list.getAdapter().getItemCount());
    }

    @Test
    public void binListsSpamCleanerAndItsDeleteButtonEmptiesIt() throws Exception {
        deliver("spam@bad.pl", "one", "spam", false);
        deliver("spam@bad.pl", "two", "spam", true);
        // Builds the bin directly on the server by creating SpamCleaner and copying both messages
        // into it.
        try (Store store = store()) {
            store.getFolder("SpamCleaner").create(Folder.HOLDS_MESSAGES);
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_ONLY);
            inbox.copyMessages(inbox.getMessages(), store.getFolder("SpamCleaner"));
        }
        saveAccount(PASSWORD);
        Activity bin = openFromLauncher(R.id.bin);
        RecyclerView list = loadedList(bin);
        assertEquals("Bin", ((TextView) bin.findViewById(R.id.textView4)).getText().toString());
        // The refresh button is hidden in the bin.
        assertEquals(View.GONE, bin.findViewById(R.id.fab_refresh).getVisibility());
        assertEquals(4, list.getAdapter().getItemCount());
        // Two messages give 4 rows, with the newer subject at row 1.
        assertEquals("two", row(list, 1));

        bin.findViewById(R.id.fab_kosz).performClick();
        // The delete button empties SpamCleaner on the server and finishes the screen; reopening
        // the inbox activity then shows no rows.
        waitFor(bin::isFinishing);
        assertEquals(0, count("SpamCleaner"));
        RecyclerView reopened = loadedList(open(bin, Inbox_All.class));
        assertEquals(0, reopened.getAdapter().getItemCount());
    }

    @Test
    public void nativeAdShowsClosesAndRotates() throws Exception {
        saveAccount(PASSWORD);
        Activity inbox = openFromLauncher(R.id.inbox);
        View ad = inbox.findViewById(R.id.my_template);
        waitFor(() -> ad.getVisibility() == View.VISIBLE);
        View close = inbox.findViewById(R.id.close_id);
        assertEquals(View.VISIBLE, close.getVisibility());
        // The ad's first child is a text view whose text should start with "Reklama".
        String first = ((TextView) ((android.view.ViewGroup) ad).getChildAt(0)).getText().toString();
        assertTrue(first.startsWith("Reklama"));
        close.performClick();
        assertEquals(View.GONE, ad.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // After close, 8 seconds of looper time must bring a different ad text.
        assertNotEquals(first, ((TextView) ((android.view.ViewGroup) ad).getChildAt(0)).getText().toString());
    }
}
