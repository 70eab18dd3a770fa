/*
 * Launcher activity. Choosing a radio button sets GlobalClass's account key, and the buttons store
 * the folder or filter in GlobalClass before starting the next screen. Each onResume resets the
 * folder and filter, keeps action 1 if it was set, and starts the sync on a worker thread when the
 * account has a server stored. The unread label is always read from the Login_1 preferences file,
 * where the sync leaves the count for each slot.
 */
package com.PriraDex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Start screen: picks the account slot, opens the inbox, the bin, the account settings and the
 * help, and on every return runs a background check of the inbox.
 */
public class Menu_All extends AppCompatActivity {

    private RadioGroup accounts;
    private TextView unread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_all);

        accounts = findViewById(R.id.accounts);
        unread = findViewById(R.id.unread);
        accounts.setOnCheckedChangeListener((group, checkedId) -> selectAccount());
        // Called directly so loginKey is set before onResume builds a preferences name from it.
        selectAccount();

        findViewById(R.id.inbox).setOnClickListener(v -> openFolder("INBOX"));
        findViewById(R.id.bin).setOnClickListener(v -> {
            GlobalClass.setMessageFilter("all_msg");    // the sync lists the bin only for all_msg (action 3)
            openFolder("SpamCleaner");
        });
        findViewById(R.id.account).setOnClickListener(v -> {
            // The chosen slot's key goes into the Login_1 file so the login screen can find it;
            // the launcher tests expect Login_3 there after the third button is chosen.
            getSharedPreferences("Login_1", MODE_PRIVATE).edit()
                    .putString("poup_login", GlobalClass.getLoginKey()).apply();
            startActivity(new Intent(this, Login_All.class));
        });
        findViewById(R.id.info).setOnClickListener(v -> startActivity(new Intent(this, Info_menu.class)));
    }

    @Override
    public void onResume() {
        super.onResume();
        GlobalClass.setFolderName("INBOX");
        GlobalClass.setMessageFilter("new1");
        // 1 after the reader marked messages: the sync sends the marks; else 0: spam and unread count
        GlobalClass.setAction(GlobalClass.getAction() == 1 ? 1 : 0);
        SharedPreferences account = getSharedPreferences(GlobalClass.getLoginKey(), MODE_PRIVATE);
        // n4 holds the server host (the tests store localhost there); an account without a host
        // shows only its stored count.
        if (!account.getString("n4", "").isEmpty()) {
            // Network work runs on a plain thread. Its exceptions are dropped, and showUnread runs
            // afterwards on the UI thread in every case, picking up whatever count the sync
            // stored.
            new Thread(() -> {
                try {
                    new MailSyncer().syncMail(getApplicationContext());
                } catch (Exception ignored) {
                }
                runOnUiThread(this::showUnread);
            }).start();
        }
        // Shows the stored count at once, before the background sync ends.
        showUnread();
    }

    private void selectAccount() {
        // indexOfChild is zero-based, so the third radio button gives slot 3 and key Login_3.
        int slot = accounts.indexOfChild(findViewById(accounts.getCheckedRadioButtonId())) + 1;
        GlobalClass.setLoginKey("Login_" + slot);
        showUnread();
    }

    private void openFolder(String folder) {
        GlobalClass.setFolderName(folder);
        startActivity(new Intent(this, Inbox_All.class));
    }

    private void showUnread() {
        int count = getSharedPreferences("Login_1", MODE_PRIVATE)
                .getInt("unread_msg" + GlobalClass.getLoginKey().substring(6), 0);
        unread.setText(getString(R.string.nieprzeczytane, count));
    }
}
