package com.PriraDex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InboxTest extends MailTestBase {

    static String row(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void newFilterListsUnseenNewestFirst() throws Exception {
        deliver("a@one.pl", "first", "body one", false);
        deliver("b@two.pl", "second", "body two", true);
        deliver("c@three.pl", "third", "body three", false);
        saveAccount(PASSWORD);
        Activity launcher = Robolectric.buildActivity(Menu_All.class).setup().get();
        ((android.widget.RadioGroup) launcher.findViewById(R.id.accounts)).getChildAt(1).performClick();
        launcher.findViewById(R.id.inbox).performClick();
        Activity inbox = open(launcher, Inbox_All.class);
        RecyclerView list = loadedList(inbox);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("c@three.pl", row(list, 0));
        assertEquals("third", row(list, 1));
        assertEquals("a@one.pl", row(list, 2));
        assertEquals("first", row(list, 3));
    }
}
