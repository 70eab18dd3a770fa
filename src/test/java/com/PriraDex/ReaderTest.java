/*
 * End-to-end tests of the Tresc_2 reader against MailTestBase's server. Mail is delivered, slot 2
 * saved, the inbox opened and loaded, a row clicked, and the reader built from the intent that
 * click started. The first test walks the reader through next, delete, adding the sender's domain
 * to a list and leaving past the last message. It checks the shown fields and the HTML handed to
 * its WebView. The second test opens a row from the all-messages list and checks plain-text
 * escaping.
 */
package com.PriraDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class ReaderTest extends MailTestBase {

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The shadow reports the data last passed to loadDataWithBaseURL, that is, the HTML the reader
     * rendered.
     */
    static String body(Activity reader) {
        return shadowOf((WebView) reader.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * The alternative message puts its plain part before the HTML one, so showing the HTML part
     * proves the reader prefers HTML rather than the first part.
     */
    void deliverHtmlAndAlternative() throws Exception {
        MimeMessage html = new MimeMessage((Session) null);
        html.setFrom(new InternetAddress("b@two.pl"));
        html.setSubject("html");
        html.setText("<p>Hej <b>HTML</b></p>", "utf-8", "html");
        user.deliver(html);
        MimeMessage alternative = new MimeMessage((Session) null);
        alternative.setFrom(new InternetAddress("c@three.pl"));
        alternative.setSubject("alternative");
        MimeMultipart parts = new MimeMultipart("alternative");
        MimeBodyPart plain = new MimeBodyPart();
        plain.setText("plain version");
        MimeBodyPart rich = new MimeBodyPart();
        rich.setText("<i>rich version</i>", "utf-8", "html");
        parts.addBodyPart(plain);
        parts.addBodyPart(rich);
        alternative.setContent(parts);
        user.deliver(alternative);
    }

    @Test
    public void readerShowsNextDeletesAndAddsToSpam() throws Exception {
        deliver("a@one.pl", "plain", "Line1\nLine2 <b>", false);
        deliverHtmlAndAlternative();
        saveAccount(PASSWORD);
        Activity inbox = InboxTest.openFromLauncher(R.id.inbox);
        RecyclerView list = loadedList(inbox);
        // Loading the list marked nothing seen on the server.
        try (Store store = store()) {
            assertEquals(3, store.getFolder("INBOX").getUnreadMessageCount());
        }
        // 10 is stored first so that the later check for 0 proves next resets it.
        inbox.getSharedPreferences("Login_1", Context.MODE_PRIVATE).edit().putInt("openmgslist", 10).apply();

        // Adapter position 1 maps to card 1, the last-delivered message; next then steps to card
        // 3, an older one, as the checks on getMessages() show.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        ActivityController<Tresc_2> controller = Robolectric.buildActivity(Tresc_2.class, shadowOf(inbox).getNextStartedActivity()).setup();
        Tresc_2 reader = controller.get();
        assertEquals("c@three.pl", text(reader, R.id.adres));
        assertEquals("alternative", text(reader, R.id.tytul));
        // The date field shows the card's date followed by two spaces.
        assertEquals(GlobalClass.getMessages().get(1).getDate() + "  ", text(reader, R.id.my_date));
        assertEquals("<i>rich version</i>", body(reader));
        // The ad container's first child holds a banner reading Reklama, so an ad view was placed
        // and loaded there.
        TextView banner = (TextView) ((ViewGroup) ((ViewGroup) reader.findViewById(R.id.adView)).getChildAt(0)).getChildAt(0);
        assertEquals("Reklama", banner.getText().toString());

        reader.findViewById(R.id.next).performClick();
        assertEquals("html", text(reader, R.id.tytul));
        assertEquals("<p>Hej <b>HTML</b></p>", body(reader));
        assertEquals(0, reader.getSharedPreferences("Login_1", Context.MODE_PRIVATE).getInt("openmgslist", -1));

        // Delete marks the shown card read and deleted and moves straight on to the next, older
        // message.
        reader.findViewById(R.id.delete).performClick();
        assertTrue(GlobalClass.getMessages().get(3).isRead());
        assertTrue(GlobalClass.getMessages().get(3).isDeleted());
        assertEquals("a@one.pl", text(reader, R.id.adres));
        // Plain text is escaped and line-broken: "Line1\nLine2 <b>" becomes Line1<br/>Line2
        // &lt;b&gt;.
        assertEquals("Line1<br/>Line2 &lt;b&gt;", body(reader));

        reader.findViewById(R.id.add).performClick();
        // The neutral button stores the sender's domain as entry Lp.0 of the place2 preferences;
        // idling runs the work the click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("one.pl", reader.getSharedPreferences("place2", Context.MODE_PRIVATE).getString("Lp.0", ""));
        reader.findViewById(R.id.add).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Adding the same domain again is refused with a toast, so the list takes no duplicates.
        assertEquals("Nie można dodać! Domena znajduje się na liście!", ShadowToast.getTextOfLatestToast());

        reader.findViewById(R.id.next).performClick();
        assertTrue(reader.isFinishing());
        // Read while the reader is alive, since destroying it lowers the count by the three
        // messages shown and sets action 1. The server still counts three unread, so those reads
        // had not reached IMAP by then.
        int unread = GlobalClass.getUnreadCount();
        controller.pause().stop().destroy();
        assertEquals(unread - 3, GlobalClass.getUnreadCount());
        assertEquals(1, GlobalClass.getAction());
        try (Store store = store()) {
            assertEquals(3, store.getFolder("INBOX").getUnreadMessageCount());
        }
    }

    @Test
    public void allListReaderShowsPlainTextEscaped() throws Exception {
        deliver("a@one.pl", "seen", "old", true);
        deliver("b@two.pl", "plain", "x < y\nz", false);
        saveAccount(PASSWORD);
        Activity inbox = InboxTest.openFromLauncher(R.id.inbox);
        loadedList(inbox);
        InboxTest.chooseFromMenu(inbox, R.id.wszystkie);
        // Choosing R.id.wszystkie reloads the list, so the load is awaited a second time.
        RecyclerView list = loadedList(inbox);
        // Position 0 is the unread plain message, delivered after the seen one.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity reader = open(inbox, Tresc_2.class);
        assertEquals("b@two.pl", text(reader, R.id.adres));
        // "x < y\nz" comes out as x &lt; y<br/>z.
        assertEquals("x &lt; y<br/>z", body(reader));
    }
}
