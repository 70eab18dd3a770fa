package com.PriraDex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import model.MailCard;

/** GreenMail IMAPS on localhost, an account saved through Login_All, and the launcher's state. */
@RunWith(RobolectricTestRunner.class)
public abstract class MailTestBase {
    static final String EMAIL = "jan@localhost";
    static final String PASSWORD = "tajne";
    GreenMail greenMail;
    GreenMailUser user;

    @Before
    public void startServer() {
        greenMail = new GreenMail(new ServerSetup(3993, "127.0.0.1", "imaps"));
        greenMail.start();
        // The address doubles as the login, so EMAIL and PASSWORD sign in both through the app's
        // form and through store().
        user = greenMail.setUser(EMAIL, EMAIL, PASSWORD);
        GlobalClass.setMessages(null);
        GlobalClass.setAction(0);
        GlobalClass.setConnectionError(null);
        GlobalClass.setMessageFilter("new1");
    }

    @After
    public void stopServer() throws Exception {
        GlobalClass.setLoadingContents(false);
        Thread.sleep(600);
        greenMail.stop();
    }

    /** The launcher with account slot 2 chosen. */
    static ActivityController<Menu_All> launcherOnSlot2() {
        // Child 1 of the radio group is its second button, the one for slot 2.
        ActivityController<Menu_All> launcher = Robolectric.buildActivity(Menu_All.class).setup();
        ((RadioGroup) launcher.get().findViewById(R.id.accounts)).getChildAt(1).performClick();
        return launcher;
    }

    /** Saves slot 2 through Login_All, as the launcher's Account button leads there. */
    void saveAccount(String password) {
        Activity launcher = launcherOnSlot2().get();
        // Under Robolectric the click only records the intent; the login screen is then built from
        // it, so it gets whatever extras the launcher put there.
        launcher.findViewById(R.id.account).performClick();
        Activity login = Robolectric.buildActivity(Login_All.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(R.id.L_Text2)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.L_Text3)).setText(password);
        ((EditText) login.findViewById(R.id.L_Text4)).setText("localhost");
        ((EditText) login.findViewById(R.id.L_Text5)).setText("3993");
        // Taking the password as a parameter lets a test save one the server will refuse.
        login.findViewById(R.id.L_btn).performClick();
    }

    void deliver(String from, String subject, String body, boolean seen) throws Exception {
        MimeMessage message = new MimeMessage((Session) null);
        message.setFrom(new InternetAddress(from));
        message.setRecipients(Message.RecipientType.TO, EMAIL);
        message.setSubject(subject);
        message.setText(body);
        user.deliver(message);
        if (seen)
            try (Store store = store()) {
                Folder inbox = store.getFolder("INBOX");
                inbox.open(Folder.READ_WRITE);
                inbox.getMessage(inbox.getMessageCount()).setFlag(javax.mail.Flags.Flag.SEEN, true);
                inbox.close(false);
            }
    }

    Store store() throws Exception {
        Properties props = new Properties();
        props.put("mail.imaps.ssl.enable", "true");
        Store store = Session.getInstance(props).getStore("imaps");
        store.connect("localhost", 3993, EMAIL, PASSWORD);
        return store;
    }

    /** Opens the started screen of the given activity, as the app's startActivity does. */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // opened once; a missing or different screen fails the assert.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(type.getName() + " not started", intent != null && intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // At most 400 polls 50 ms apart, about 20 s plus looper work, then a last idle and a check
        // that fails with "timed out".
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** True once the sync's worker has put a body into every subject card. */
    static boolean bodiesLoaded() {
        List<MailCard> cards = GlobalClass.getMessages();
        if (cards == null)
            return false;
        // Only odd indices are checked: with four cards, cards 1 and 3 need a body and cards 0 and
        // 2 are ignored; zero or one card counts as loaded.
        for (int i = 1; i < cards.size(); i += 2)
            if (cards.get(i).getBody() == null)
                return false;
        return true;
    }

    /** Waits for the inbox's load and the layout of its rows. */
    static RecyclerView loadedList(Activity inbox) throws Exception {
        waitFor(() -> inbox.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // Once the progress bar is GONE, 100 ms more of looper time lets the RecyclerView lay out
        // so view holders exist.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = inbox.findViewById(R.id.recyclerView);
        // Bodies are awaited only when rows exist, since bodiesLoaded stays false while the shared
        // list is null.
        if (list.getAdapter().getItemCount() > 0)
            waitFor(MailTestBase::bodiesLoaded);
        return list;
    }
}
