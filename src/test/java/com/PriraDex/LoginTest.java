/*
 * Robolectric tests of the Login_All form for account slot 2. Each test builds the screen only
 * after storing "Login_2" under "poup_login" in the "Login_1" preferences. It then types into the
 * form and checks three things: what the screen fills in by itself, the toast and finish on save,
 * and what lands in the "Login_2" preferences. Name, server and port are stored as typed, but
 * address and password are not. Reopening must show the typed values again, and a typed server is
 * stored by a pause-to-resume cycle even without saving.
 */
package com.PriraDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static String field(Activity login, int id) {
        return ((EditText) login.findViewById(id)).getText().toString();
    }

    /**
     * apply() updates the in-memory preferences at once, so the slot choice is visible when
     * setup() creates the activity even though the disk write may still be pending.
     */
    private static ActivityController<Login_All> slot2() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("Login_1", Context.MODE_PRIVATE).edit().putString("poup_login", "Login_2").apply();
        return Robolectric.buildActivity(Login_All.class).setup();
    }

    /**
     * Builds a new activity on each call, so a second call acts as reopening the screen.
     */
    private static Activity openSlot2() {
        return slot2().get();
    }

    @Test
    public void savesEncryptedAndShowsDecryptedOnReopen() {
        Activity login = openSlot2();
        ((EditText) login.findViewById(R.id.L_Text1)).setText("Jan");
        ((EditText) login.findViewById(R.id.L_Text2)).setText("jan@wp.pl");
        // Only the address has been typed, yet server and port are already filled, so the lookup
        // runs as the address changes, not on save.
        assertEquals("imap.wp.pl", field(login, R.id.L_Text4));
        assertEquals("993", field(login, R.id.L_Text5));
        ((EditText) login.findViewById(R.id.L_Text3)).setText("haslo123");
        login.findViewById(R.id.L_btn).performClick();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());

        SharedPreferences prefs = login.getSharedPreferences("Login_2", Context.MODE_PRIVATE);
        assertEquals("Jan", prefs.getString("n1", ""));
        assertNotEquals("jan@wp.pl", prefs.getString("n2", ""));
        assertNotEquals("haslo123", prefs.getString("n3", ""));
        assertEquals("imap.wp.pl", prefs.getString("n4", ""));
        assertEquals("993", prefs.getString("n5", ""));

        // The new activity shows address and password as typed, so whatever the save did to them
        // is undone on load.
        Activity reopened = openSlot2();
        assertEquals("jan@wp.pl", field(reopened, R.id.L_Text2));
        assertEquals("haslo123", field(reopened, R.id.L_Text3));
        assertEquals("imap.wp.pl", field(reopened, R.id.L_Text4));
        // The info button starts Info_login, whose text must hold at least one link.
        reopened.findViewById(R.id.info).performClick();
        assertTrue(((TextView) MailTestBase.open(reopened, Info_login.class).findViewById(R.id.text1)).getUrls().length > 0);
    }

    @Test
    public void serverFollowsTheDomainList() {
        Activity login = openSlot2();
        ((EditText) login.findViewById(R.id.L_Text2)).setText("ala@onet.eu");
        assertEquals("imap.poczta.onet.pl", field(login, R.id.L_Text4));
        ((EditText) login.findViewById(R.id.L_Text4)).setText("mail.example.org");
        ((EditText) login.findViewById(R.id.L_Text2)).setText("ala@example.org");
        // The typed server survives an address whose domain the lookup does not know.
        assertEquals("mail.example.org", field(login, R.id.L_Text4));
    }

    @Test
    public void typedServerStaysAfterLeavingTheScreenUnsaved() {
        ActivityController<Login_All> controller = slot2();
        Activity login = controller.get();
        ((EditText) login.findViewById(R.id.L_Text2)).setText("jan@wp.pl");
        ((EditText) login.findViewById(R.id.L_Text4)).setText("mail.wp.example");
        controller.pause().stop().restart().start().resume();
        assertEquals("mail.wp.example", field(login, R.id.L_Text4));
        assertEquals("mail.wp.example", login.getSharedPreferences("Login_2", Context.MODE_PRIVATE).getString("n4", ""));
    }
}
