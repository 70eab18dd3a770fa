/*
 * Launcher tests on MailTestBase. One test checks where each button goes and which key it stores.
 * The others resume Menu_All on slot 2 and wait until its unread label shows the count the
 * background sync stored, then check the server. They cover sending the reader's marks, moving
 * listed spam, and overwriting a stale count.
 */
package com.PriraDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Store;

public class LauncherTest extends MailTestBase {

    static String unread(Activity launcher) {
        return ((TextView) launcher.findViewById(R.id.unread)).getText().toString();
    }

    @Test
    public void buttonsOpenTheirScreensForTheChosenSlot() {
        Activity launcher = Robolectric.buildActivity(Menu_All.class).setup().get();
        ((RadioGroup) launcher.findViewById(R.id.accounts)).getChildAt(2).performClick();
        launcher.findViewById(R.id.account).performClick();
        open(launcher, Login_All.class);
        assertEquals("Login_3", launcher.getSharedPreferences("Login_1", Context.MODE_PRIVATE).getString("poup_login", ""));
        launcher.findViewById(R.id.info).performClick();
        assertTrue(((TextView) open(launcher, Info_menu.class).findViewById(R.id.text3)).getUrls().length > 0);
        launcher.findViewById(R.id.bin).performClick();
        // Each getNextStartedActivity call removes the intent it returns, so each click here is
        // checked against its own intent.
        assertEquals(Inbox_All.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertEquals("SpamCleaner", GlobalClass.getFolderName());
        launcher.findViewById(R.id.inbox).performClick();
        assertEquals(Inbox_All.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertEquals("INBOX", GlobalClass.getFolderName());
        assertEquals("Login_3", GlobalClass.getLoginKey());
    }

    @Test
    public void returnFromTheReaderSendsItsMarks() throws Exception {
        deliver("a@one.pl", "read me", "one", false);
        deliver("b@two.pl", "delete me", "two", false);
        saveAccount(PASSWORD);
        ActivityController<Menu_All> launcher = launcherOnSlot2();
        // Pausing and resuming runs onResume again with slot 2 chosen, which starts its background
        // sync.
        launcher.pause().resume();
        waitFor(() -> unread(launcher.get()).equals("Nieprzeczytane: 2"));
        launcher.get().findViewById(R.id.inbox).performClick();
        launcher.pause();
        ActivityController<Inbox_All> inbox = Robolectric.buildActivity(Inbox_All.class, shadowOf(launcher.get()).getNextStartedActivity()).setup();
        // Row 1 is the newest message's subject. The reader then marks it for deletion and moves
        // on to the older message, which the test later expects to be seen.
        loadedList(inbox.get()).findViewHolderForAdapterPosition(1).itemView.performClick();
        ActivityController<Tresc_2> reader = Robolectric.buildActivity(Tresc_2.class, shadowOf(inbox.get()).getNextStartedActivity()).setup();
        reader.get().findViewById(R.id.delete).performClick();
        reader.get().findViewById(R.id.next).performClick();
        // The reader and inbox are torn down first, so the launcher's resume is the next onResume
        // and finds action still at 1.
        reader.pause().stop().destroy();
        inbox.resume().pause().stop().destroy();
        launcher.resume();
        // With the marks sent, the read message stays in INBOX as seen, the deleted one is in
        // SpamCleaner, and no unseen mail is left.
        waitFor(() -> unread(launcher.get()).equals("Nieprzeczytane: 0"));
        try (Store store = store()) {
            Folder folder = store.getFolder("INBOX");
            folder.open(Folder.READ_ONLY);
            assertEquals(1, folder.getMessageCount());
            assertEquals("read me", folder.getMessage(1).getSubject());
            assertTrue(folder.getMessage(1).isSet(Flags.Flag.SEEN));
            Folder spam = store.getFolder("SpamCleaner");
            spam.open(Folder.READ_ONLY);
            assertEquals("delete me", spam.getMessage(1).getSubject());
        }
    }

    @Test
    public void returnWithoutReaderMovesSpamAndShowsTheUnreadCount() throws Exception {
        deliver("x@spam.pl", "spam", "buy", false);
        deliver("a@ok.pl", "one", "1", false);
        deliver("b@ok.pl", "two", "2", false);
        saveAccount(PASSWORD);
        ActivityController<Menu_All> launcher = launcherOnSlot2();
        // The spam list holds only a domain, and the test expects the message from that domain to
        // move, leaving 2 unread in INBOX.
        launcher.get().getSharedPreferences("place2", Context.MODE_PRIVATE).edit().putString("spam_list", "[\"spam.pl\"]").apply();
        launcher.pause().resume();
        waitFor(() -> unread(launcher.get()).equals("Nieprzeczytane: 2"));
        try (Store store = store()) {
            assertEquals(2, store.getFolder("INBOX").getMessageCount());
            assertEquals(1, store.getFolder("SpamCleaner").getMessageCount());
        }
    }

    @Test
    public void backgroundCheckWithNoUnseenMailStoresZero() throws Exception {
        deliver("a@ok.pl", "one", "1", true);
        saveAccount(PASSWORD);
        // Seeds a stale count of 4 for slot 2 in Login_1. It shows at once, then the sync replaces
        // it with 0 because the only message is already seen.
        RuntimeEnvironment.getApplication().getSharedPreferences("Login_1", Context.MODE_PRIVATE).edit().putInt("unread_msg2", 4).apply();
        ActivityController<Menu_All> launcher = launcherOnSlot2();
        assertEquals("Nieprzeczytane: 4", unread(launcher.get()));
        launcher.pause().resume();
        waitFor(() -> unread(launcher.get()).equals("Nieprzeczytane: 0"));
    }
}
