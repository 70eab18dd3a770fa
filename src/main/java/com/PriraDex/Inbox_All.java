/*
 * Lists the current account's messages and offers several actions on them: load more, switch
 * between new and all messages, add a sender address or domain to a per-account spam list, and
 * empty the SpamCleaner folder. MailSyncer.syncMail runs on refreshThread, and onMessagesLoaded
 * then reads the list, display and moved counts and any connection error from GlobalClass on the
 * UI thread. GlobalClass.setAction is set before each load, 3 for the all_msg filter and 2
 * otherwise, and reset to 0 once the list is built. In the SpamCleaner folder the delete button
 * runs fetchFromServer on loadThread, which flags and expunges every message there over IMAPS and
 * then restarts the activity. Native ads are requested on a separate thread and rotated in a
 * template view every 8 s on the main looper until back or destroy releases them.
 */
package com.PriraDex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.FolderNotFoundException;

import model.MailCard;

public class Inbox_All extends AppCompatActivity {

    /**
     * Filled by fetchFromServer with every message of the SpamCleaner folder just before each is
     * flagged for deletion.
     */
    public Message[] spamMessages;
    public ProgressBar progressBar;
    private SharedPreferences accountPrefs, spamPrefs;
    /**
     * Opened and closed by fetchFromServer; refreshMessages also closes it when fetchFromServer
     * throws.
     */
    public Store mailStore;
    private RecyclerView recyclerView;
    private MessageAdapter messageAdapter;
    /**
     * After setupList this is the same list object GlobalClass holds; openMessage stores it back
     * in GlobalClass so onResume can read it again.
     */
    private List<MailCard> messages = null;
    /**
     * nextHidden keeps the load-more button hidden after cycleMessageLimit sees a display count
     * other than 20, 40 or 100; refreshRequested marks a load started by the refresh button;
     * firstLaunch lets onResume skip the resume that follows onCreate; adReady is true until the
     * first rotation tick has picked its random start.
     */
    private Boolean nextHidden = false, refreshRequested = false, firstLaunch, adReady;
    /**
     * rotationStep is 0 until a tick after the first sets it to 1, and startAdRotation multiplies
     * it by 8000 ms for its first delay; spamCount mirrors the "count" key of spamPrefs and is the
     * index of the next "Lp." entry.
     */
    private int selectedPosition, spamCount = 0, messageType, rotationStep,adIndex;
    /**
     * placeName is the preferences name of the spam list for the current login key.
     */
    private String selectedEmail, domain, loginKey,placeName;
    private TextView menuButton, titleText, moreMessagesButton, closeAdButton;
    private TemplateView adTemplate;
    private ArrayList<String> spamList;
    private AdLoader adLoader;
    private Handler handler1,handler2;
    /**
     * refreshThread runs sync loads, loadThread runs fetchFromServer and initThread requests ads;
     * each is kept so it can be interrupted.
     */
    private Thread loadThread,refreshThread,initThread;
    private Runnable runnable1;
    private List<NativeAd> nativeAds = new ArrayList<>();

    @Override
    public void onBackPressed() {
        if (handler1 != null) {
            handler1.removeCallbacksAndMessages(null);
            handler1 = null; }
        // Pending ad-rotation ticks are removed before finishing, so no tick touches the closing
        // screen.
        if (handler2 != null) {
            handler2.removeCallbacks(runnable1);
            handler2.removeCallbacksAndMessages(null);
            runnable1 = null;
            handler2 = null; }
        if (adLoader != null)
            adLoader = null;
        // Each loaded ad is destroyed; the list is left empty rather than null because onDestroy
        // iterates it again.
        if (nativeAds != null) {
            for (NativeAd ad : nativeAds)
                ad.destroy();
            nativeAds.clear();
        }
        finishAfterTransition();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.inbox_all);
        // Makes the onResume that follows this onCreate skip re-reading the list, since
        // loadMessages below already builds it.
        firstLaunch = true;
        messages = null;
        // Resets the shared GlobalClass state so a new instance starts with no list, load level 0
        // and continueSync 0.
        GlobalClass.setInboxClosed(false);
        GlobalClass.setMessages(null);
        GlobalClass.setContentState(0);
        GlobalClass.setLoadLevel(0);
        GlobalClass.setContinueSync(0);

        moreMessagesButton = findViewById(R.id.next50msg);

        titleText = findViewById(R.id.textView4);
        menuButton = findViewById(R.id.menu);
        loginKey = GlobalClass.getLoginKey();
        accountPrefs = getSharedPreferences(loginKey, Context.MODE_PRIVATE);

        FloatingActionButton buttonRefresh = findViewById(R.id.fab_refresh);

        moreMessagesButton.setVisibility(View.GONE);

        adTemplate = findViewById(R.id.my_template);
        adTemplate.setVisibility(View.GONE);

        closeAdButton = findViewById(R.id.close_id);
        closeAdButton.setVisibility(View.GONE);

        recyclerView = findViewById(R.id.recyclerView);

        buttonRefresh.setOnClickListener(v -> {
            GlobalClass.setMessages(null);
            // A cleared list has no marks to apply, so "load more" ends here as in onCreate.
            GlobalClass.setContinueSync(0);
            GlobalClass.setAction(GlobalClass.getMessageFilter().equals("all_msg") ? 3 : 2);
            // Tells onMessagesLoaded to add GlobalClass.getMovedCount() to the L1 and L2 counters
            // once this load finishes.
            refreshRequested = true;
            // A load still running is interrupted before a new refreshThread replaces it.
            stopRefreshThread();
            reloadMessages();
        });

        FloatingActionButton buttonDelete = findViewById(R.id.fab_kosz);
        buttonDelete.setOnClickListener(v -> refreshMessages());

        closeAdButton.setOnClickListener(v -> {
            adTemplate.setVisibility(View.GONE);
            closeAdButton.setVisibility(View.GONE);
        });

        moreMessagesButton.setOnClickListener(v -> cycleMessageLimit());

        // The SpamCleaner folder shows only the delete button and the bin title; every other
        // folder shows only the refresh button.
        String mailbox = GlobalClass.getFolderName();
        if(mailbox.equals("SpamCleaner")){
            buttonRefresh.setVisibility(View.GONE);
            buttonDelete.setVisibility(View.VISIBLE);
            titleText.setText(R.string.bin);
        }else {
            buttonRefresh.setVisibility(View.VISIBLE);
            buttonDelete.setVisibility(View.GONE);
        }

        // Maps the login key to the spam-list preferences name used by onMessageClicked; any other
        // key leaves placeName null.
        switch (loginKey) {
            case "Login_1":
                placeName = "place1";
                break;
            case "Login_2":
                placeName = "place2";
                break;
            case "Login_3":
                placeName = "place3";
                break;
            case "Login_4":
                placeName = "place4";
                break;
        }

        progressBar = findViewById(R.id.progressBar);

        menuButton.setOnClickListener(this::showMenu);

        // Set before loadMessages so the value is in place when the sync thread starts.
        if (GlobalClass.getMessageFilter().equals("all_msg")) {
            GlobalClass.setAction(3);
        } else {
            GlobalClass.setAction(2);
        }
        loadMessages();

        // Ads are requested off the UI thread; each result arrives in onNativeAdLoaded.
        initThread = new Thread(new Runnable() {
            @Override
            public void run() {
                loadNativeAd();
            }
        });
        initThread.start();
    }

    @Override
    public void onDestroy() {
        GlobalClass.setInboxClosed(true);
        GlobalClass.setLoadingContents(false);
        // An interrupt only signals the thread; a running sync or IMAP call keeps going unless it
        // reacts to interruption.
        stopRefreshThread();
        if(loadThread != null && loadThread.isAlive())
            loadThread.interrupt();
        if(handler1 != null) {
            handler1.removeCallbacksAndMessages(null);
            handler1 = null;
        }
        if(handler2 != null) {
            handler2.removeCallbacks(runnable1);
            handler2.removeCallbacksAndMessages(null);
            runnable1 = null;
            handler2 = null;
        }
        if(adLoader != null)
            adLoader = null;
        // destroyNativeAd is called only while the template is on screen, and any exception it
        // throws is ignored.
        if (adTemplate != null && adTemplate.isShown()) {
            try {
                adTemplate.destroyNativeAd();
            } catch (Exception e) {
            }
            adTemplate.removeAllViews();
        }
        if(nativeAds != null){
            for (NativeAd ad : nativeAds)
                ad.destroy();
            nativeAds.clear();
            nativeAds = null;
        }
        if(initThread != null && initThread.isAlive()){
            initThread.interrupt();
            initThread = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // On return from another screen, the list is re-read from GlobalClass and
        // notifyItemRangeChanged is called over its full range. Any failure is swallowed.
        if(!firstLaunch){
            try {
                messages = GlobalClass.getMessages();
                if(messages != null)
                    messageAdapter.notifyItemRangeChanged(0, messages.size());
            } catch (Exception e) {
            }
            // A non-null adLoader means ads were requested, so the ad view and its close button
            // are shown again, even if the user had closed them.
            if(adLoader != null) {
                adTemplate.setVisibility(View.VISIBLE);
                closeAdButton.setVisibility(View.VISIBLE);
            }
        }
        firstLaunch = false;
        super.onResume();
    }

    private void loadMessagesInBackground() {
        // On failure the sync is retried once after a 1 s pause; a second failure is ignored.
        try {
            MailSyncer ms = new MailSyncer();
            ms.syncMail(getApplicationContext());
        } catch (Exception e) {
            try {
                Thread.sleep(1000);
                MailSyncer ms = new MailSyncer();
                ms.syncMail(getApplicationContext());
            } catch (Exception ex) {
            }
        }
        // onMessagesLoaded runs on the UI thread whether or not the sync succeeded, so the
        // progress bar is hidden and any stored connection error is shown.
        runOnUiThread(this::onMessagesLoaded);
    }

    private void onMessagesLoaded() {
        try {
            // Builds a fresh adapter over GlobalClass.getMessages() on every load.
            setupList();
            GlobalClass.setAction(0);

            // Example: display count 40 with nextHidden false shows the load-more button; a count
            // of 10, or any count once cycleMessageLimit has set nextHidden, hides it.
            if (GlobalClass.getDisplayCount() >= 20 && !nextHidden)
                moreMessagesButton.setVisibility(View.VISIBLE);
            else
                moreMessagesButton.setVisibility(View.GONE);

            // Example: L1 10, L2 4 and a moved count of 3 store 13 and 7. refreshRequested is
            // cleared only here, so a refresh that moved nothing stays flagged for the next load.
            if (refreshRequested && GlobalClass.getMovedCount() > 0) {
                int newEmails = GlobalClass.getMovedCount();
                int totalCount = accountPrefs.getInt("L1", 0);
                int readCount = accountPrefs.getInt("L2", 0);
                accountPrefs.edit()
                        .putInt("L1", totalCount + newEmails)
                        .putInt("L2", readCount + newEmails)
                        .apply();

                refreshRequested = false;
            }
        } catch (Exception e) {
        }

        progressBar.setVisibility(View.GONE);

        // The error is read and cleared so it shows once; the start of its text picks the hint:
        // authentication failure or missing password gets INCORRECT_EMAIL, an unreachable host
        // gets INTERNET_OFFLINE, anything else ends with CHECK_EMAIL.
        String connectionError = GlobalClass.getConnectionError();
        if (connectionError != null) {
            GlobalClass.setConnectionError(null);
            String userMessage;
            if (connectionError.startsWith("[AUTHENTICATIONFAILED] Authentication failed")
                    || connectionError.startsWith("failed to connect, no password specified")) {
                userMessage = "Connection error: " + getString(R.string.INCORRECT_EMAIL) + connectionError;

            } else if (connectionError.startsWith("Couldn't connect to host")) {
                userMessage = "Connection error: " + getString(R.string.INTERNET_OFFLINE) + "\n " + connectionError;

            } else {
                userMessage = "Connection error:  " + connectionError + getString(R.string.CHECK_EMAIL);
            }
            Toast toast = Toast.makeText(this, userMessage, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    private void loadNativeAd() {
        try {
            // Requests up to 5 ads, each delivered to onNativeAdLoaded; if building or starting
            // the loader throws, the error is ignored and no ads appear.
            adLoader = new AdLoader.Builder(getApplicationContext(), getString(R.string.NativeAd))
                    .forNativeAd(Inbox_All.this::onNativeAdLoaded)
                    .build();
            adLoader.loadAds(new AdRequest.Builder().build(), 5);
        } catch (Exception e) {
        }
    }

    private void onNativeAdLoaded(NativeAd nativeAdLoaded) {
        // An ad that arrives after the activity is destroyed is freed at once instead of kept.
        if (isDestroyed()) {
            nativeAdLoaded.destroy();
            return;
        }
        if (adLoader == null || isDestroyed())
            return;
        nativeAds.add(nativeAdLoaded);
        // Rotation starts when the loader reports it is no longer loading, so it can cover every
        // ad of the batch.
        if (adLoader != null && !adLoader.isLoading())
            startAdRotation();
    }

    /**
     * Handles a tap on a type 0 row, whose text is a sender address: unless that address is
     * already stored, it offers to add the address or its domain to the spam list of the current
     * account. Rows of other types are ignored.
     */
    private void onMessageClicked(int position) {
        selectedPosition = position;
        messageType = messages.get(position).getType();
        if (messageType == 0) {
            // spamPrefs, spamCount, selectedEmail and domain set here are the values the dialog
            // buttons read later.
            spamPrefs = getSharedPreferences(placeName, Context.MODE_PRIVATE);
            spamCount = spamPrefs.getInt("count", 0);
            selectedEmail = messages.get(position).getText();
            domain = selectedEmail.split("@")[1];
            messageType = messages.get(position).getType();
            if (selectedEmail.equals(findSavedSpamEntry(selectedEmail))) {
                Toast.makeText(getApplicationContext(), getString(R.string.adresNaLiscieSpamu), Toast.LENGTH_SHORT).show();
            } else {
                AlertDialog dialog = createSpamDialog();
                dialog.show();
            }
        }
    }

    /**
     * A type 0 row opens the message of the row after it, a type 1 row opens its own; the list is
     * stored in GlobalClass, where onResume reads it back after Tresc_2 closes.
     */
    private void openMessage(int position) {
        selectedPosition = position;
        messageType = messages.get(position).getType();

        if (messageType == 0) {
            GlobalClass.setOpenedMessageId(messages.get(selectedPosition + 1).getMessageNumber());
            GlobalClass.setMessages(messages);
            messageAdapter.notifyItemRangeChanged(0,messages.size());
            Intent intent = new Intent(getApplicationContext(), Tresc_2.class);
            startActivity(intent);
        }

        if (messageType == 1) {
            GlobalClass.setOpenedMessageId(messages.get(selectedPosition).getMessageNumber());
            GlobalClass.setMessages(messages);
            messageAdapter.notifyItemRangeChanged(0,messages.size());
            Intent intent = new Intent(getApplicationContext(), Tresc_2.class);
            startActivity(intent);
        }
    }

    private void stopRefreshThread() {
        if (refreshThread != null && refreshThread.isAlive()) {
            refreshThread.interrupt();
        }
    }

    /**
     * "new1" switches to load mode 2, "all_msg" to load mode 3, as in onCreate.
     */
    private void showMenu(View v) {
        PopupMenu popup = new PopupMenu(this, menuButton);
        popup.getMenuInflater().inflate(R.menu.inboxall_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nowe) {
                GlobalClass.setMessageFilter("new1");
                GlobalClass.setAction(2);
                titleText.setText(R.string.new_msg);
                stopRefreshThread();
                reloadMessages();
            } else if (id == R.id.wszystkie) {
                GlobalClass.setMessageFilter("all_msg");
                GlobalClass.setAction(3);
                titleText.setText(R.string.all_msg);
                stopRefreshThread();
                reloadMessages();
            } else if (id == R.id.info) {
                // Info_Inbox opens on top; coming back runs onResume, which re-reads the list.
                startActivity(new Intent(this, Info_Inbox.class));
            }
            return true;
        });
        popup.show();
    }

    /**
     * Shows the progress bar and starts a new refreshThread, and onMessagesLoaded hides the bar
     * when the sync ends. The field holds only the newest thread, so stopRefreshThread reaches
     * only that one.
     */
    public void loadMessages() {
        progressBar.setVisibility(View.VISIBLE);
        refreshThread = new Thread(this::loadMessagesInBackground);
        refreshThread.start();
    }

    private void reloadMessages() {
        loadMessages();
    }

    public void setupList(){

        messages = GlobalClass.getMessages();
        recyclerView.setHasFixedSize(true);

        messageAdapter = new MessageAdapter(messages);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(),
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(messageAdapter);

        // Sender taps go to onMessageClicked and message taps to openMessage; both index into this
        // same messages list.
        messageAdapter.setOnSenderClickListener(this::onMessageClicked);
        messageAdapter.setOnMessageClickListener(this::openMessage);
    }

    /**
     * Shows an ad right away and then every 8 s. The first tick picks a random start index from 0
     * to 3, below the number of loaded ads. After that the index advances and wraps to 0 when it
     * reaches nativeAds.size().
     */
    private void startAdRotation() {
        adIndex = 0;
        // With no ads loaded nothing is shown and no tick is posted.
        if (nativeAds == null || nativeAds.size() == 0) {
            return;
        }
        adReady = true;
        closeAdButton.setVisibility(View.VISIBLE);
        adTemplate.setVisibility(View.VISIBLE);
        ColorDrawable colorDrawable =
                new ColorDrawable(ContextCompat.getColor(getApplicationContext(), R.color.gnt_white));
        NativeTemplateStyle styles = new
                NativeTemplateStyle.Builder().withMainBackgroundColor(colorDrawable).build();
        // Ticks run on the main looper because they change adTemplate.
        handler2 = new Handler(Looper.getMainLooper());
        runnable1 = new Runnable() {
            @Override
            public void run() {
                if (adTemplate != null && nativeAds != null) {
                    if (adReady) {
                        // Example: with 2 ads, min(4, 2) is 2, so the start is 0 or 1; with 5 ads
                        // it is 0 to 3, and index 4 is reached only by advancing.
                        adIndex = (int) (Math.random() * Math.min(4, nativeAds.size()));
                    }
                    try {
                        adTemplate.setStyles(styles);
                        adTemplate.setNativeAd(nativeAds.get(adIndex));
                    } catch (Exception e) {
                    }
                    // Example with 3 ads and start 1: the ticks show 1, 2, 0, 1 and so on.
                    adIndex++;
                    if (adIndex == nativeAds.size())
                        adIndex = 0;
                    if (adReady) {
                        rotationStep = 0;
                        adReady = false;
                    } else {
                        rotationStep = 1;
                    }
                    // Each tick reposts itself 8 s later; it stops when handler2's callbacks are
                    // removed or when adTemplate or nativeAds is null.
                    handler2.postDelayed(this, 8 * 1000);
                }
            }
        };
        // The delay is rotationStep × 8000 ms: 0 ms while rotationStep is 0, and 8000 ms once a
        // tick has set it to 1.
        if (handler2 != null)
            handler2.postDelayed(runnable1, rotationStep * 8 * 1000);
    }

    /**
     * Email stores selectedEmail, the domain button stores domain and cancel only dismisses; all
     * three act on fields set by onMessageClicked.
     */
    private AlertDialog createSpamDialog() {
        return new AlertDialog.Builder(this)
                .setMessage(getString(R.string.dodajdolistyspamu))
                .setPositiveButton("Email", (dialog, which) -> addEmailToSpam(dialog, which))
                .setNeutralButton(R.string.domena, (dialog, which) -> addDomainToSpam(dialog, which))
                .setNegativeButton(R.string.anuluj, (dialog, which) -> dismissDialog(dialog, which))
                .create();
    }

    private void addEmailToSpam(DialogInterface dialog, int which) {
        if (messageType == 0) {
            // A duplicate is refused with a toast and nothing is written.
            if (selectedEmail.equals(findSavedSpamEntry(selectedEmail))) {
                Toast.makeText(getApplicationContext(), getString(R.string.niemoznadodacAdresnalisciespamu), Toast.LENGTH_SHORT).show();
            } else {
                // Example: with count 2 the address goes to "Lp.2" and count becomes 3.
                spamPrefs.edit().putString("Lp." + spamCount, selectedEmail).apply();
                spamCount++;
                spamPrefs.edit().putInt("count", spamCount).apply();
                if (spamList != null)
                    spamList.clear();
                // The list is rebuilt from the entries "Lp.0" up to "Lp.(count-1)", with
                // whitespace removed, and stored as JSON under "spam_list", so that key mirrors
                // the numbered entries after each add.
                spamList = new ArrayList<>();
                for (int i = 0; i < spamCount; i++) {
                    String entry = spamPrefs.getString("Lp." + i, "").replaceAll("\\s", "");
                    spamList.add(entry);
                }
                try {
                    Gson gson = new Gson();
                    String jsonText = gson.toJson(spamList);
                    spamPrefs.edit().putString("spam_list", jsonText).apply();
                } catch (Exception e) {
                }
                Toast.makeText(getApplicationContext(), getString(R.string.dodano) + selectedEmail, Toast.LENGTH_SHORT).show();
            }
        }
        dialog.dismiss();
    }

    private void addDomainToSpam(DialogInterface dialog, int which) {
        // Same steps as addEmailToSpam, but the stored value is the domain split from the tapped
        // address.
        if (messageType == 0) {
            String emailDomain = domain;
            if (emailDomain.equals(findSavedSpamEntry(emailDomain))) {
                Toast.makeText(getApplicationContext(), getString(R.string.niemoznadodacDomenanalisciespamu), Toast.LENGTH_SHORT).show();
            } else {
                spamPrefs.edit().putString("Lp." + spamCount, domain).apply();
                spamCount++;
                spamPrefs.edit().putInt("count", spamCount).apply();
                if (spamList != null)
                    spamList.clear();
                spamList = new ArrayList<>();
                for (int i = 0; i < spamCount; i++) {
                    String entry = spamPrefs.getString("Lp." + i, "").replaceAll("\\s", "");
                    spamList.add(entry);
                }
                try {
                    Gson gson = new Gson();
                    String jsonText = gson.toJson(spamList);
                    spamPrefs.edit().putString("spam_list", jsonText).apply();
                } catch (Exception e) {
                }
                Toast.makeText(getApplicationContext(), getString(R.string.dodano) + domain, Toast.LENGTH_SHORT).show();
            }
        }
        dialog.dismiss();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Processes the bin folder on a worker thread and then restarts the activity. The restart
     * happens even when fetchFromServer throws: its errors are ignored once the store, with the
     * bin folder, is closed.
     */
    public void refreshMessages() {
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
        // Kept in loadThread so onDestroy can interrupt it.
        loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    fetchFromServer();
                } catch (Exception e) {
                    try {
                        if (mailStore != null)
                            mailStore.close();
                    } catch (Exception ignored) {
                    }
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (progressBar != null)
                            restartActivity();
                    }
                });
            }
        });
        loadThread.start();
    }

    /**
     * Account fields come from prefs keys n2 to n5. Email and password pass through
     * StringCipher.decrypt before use. An empty or non-numeric "n5" makes parseInt throw to the
     * caller.
     */
    public void fetchFromServer() throws Exception {
        loginKey = GlobalClass.getLoginKey();
        accountPrefs = getSharedPreferences(loginKey, Context.MODE_PRIVATE);

        // Same login-key mapping as onCreate, repeated because this method reads loginKey and
        // accountPrefs afresh from GlobalClass.
        switch (loginKey) {
            case "Login_1":
                placeName = "place1";
                break;
            case "Login_2":
                placeName = "place2";
                break;
            case "Login_3":
                placeName = "place3";
                break;
            case "Login_4":
                placeName = "place4";
                break;
        }

        String email, password, server;
        int port;
        email = accountPrefs.getString("n2", "");
        password = accountPrefs.getString("n3", "");
        server = accountPrefs.getString("n4", "");
        port = Integer.parseInt(accountPrefs.getString("n5", ""));

        Properties properties = new Properties();

        mailStore = null;
        StringCipher decoder = new StringCipher();
        // SSL is on, the host name is checked against the certificate, the connect timeout is
        // 10000 ms, and only TLS 1.1 or 1.2 is allowed.
        try {
            properties.put("mail.imaps.ssl.enable", "true");
            properties.put("mail.imaps.ssl.checkserveridentity", "true");
            properties.put("mail.imaps.connectiontimeout", "10000");
            properties.put("mail.imaps.ssl.protocols", "TLSv1.1 TLSv1.2");

            // The authenticator returns the same decrypted credentials that connect passes
            // directly.
            Session session = Session.getInstance(properties, new Authenticator() {

                @Override
                public PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(decoder.decrypt(email), decoder.decrypt(password));
                }
            });

            mailStore = session.getStore("imaps");
            mailStore.connect(server, port, decoder.decrypt(email), decoder.decrypt(password));

        } catch (Exception ignored) {

        }
        // If the first connect failed, its error was ignored and connect is tried once more on the
        // same store; a second failure throws to the caller, where refreshMessages closes the
        // store.
        if (!mailStore.isConnected()) {
            Properties props = new Properties();
            props.put("mail.transport.protocol", "imaps");
            props.put("mail.imaps.ssl.checkserveridentity", "true");
            props.put("mail.imaps.ssl.protocols", "TLSv1.1 TLSv1.2");
            props.put("mail.imaps.connectiontimeout", "10000");
            mailStore.connect(server, port, decoder.decrypt(email), decoder.decrypt(password));
        }

        Folder folder;
        // If opening "SpamCleaner" throws FolderNotFoundException, the "INBOX."-prefixed name is tried instead.
        try {
            folder = mailStore.getFolder("SpamCleaner");
            folder.open(Folder.READ_WRITE);
        } catch (FolderNotFoundException e) {
            e.printStackTrace();
            folder = mailStore.getFolder("INBOX.SpamCleaner");
            folder.open(Folder.READ_WRITE);
        }

        spamMessages = folder.getMessages();

        // Every message in the folder gets Flags.Flag.DELETED set before close(true) is called on the
        // folder.
        for (Message spamMsg : spamMessages) {
            spamMsg.setFlag(Flags.Flag.DELETED, true);
        }
        // close(true) expunges the flagged messages from the server before the store itself is
        // closed.
        folder.close(true);

        mailStore.close();
    }

    public String findSavedSpamEntry(String email) {
        // Scans every value in spamPrefs, including non-string ones such as "count"; comparing
        // with the String argument matches only string values. Needs spamPrefs, which
        // onMessageClicked sets before any caller runs.
        Map<String, ?> entries = spamPrefs.getAll();
        for (Map.Entry<String, ?> entry : entries.entrySet()) {
            if (email.equals(entry.getValue())) {
                return (String) entry.getValue();
            }
        }
        // When nothing matches it returns "0", and callers compare the result with the value they
        // passed, so a miss reads as not stored.
        return String.valueOf(0);
    }

    public void cycleMessageLimit() {
        GlobalClass.setContinueSync(1);
        GlobalClass.setAction(2);
        // The display count picks the next load level: 20 gives level 1, 40 gives level 2 and 100
        // gives level 3; any other count sets no level and sets nextHidden, which keeps the button
        // hidden after the load.
        if (GlobalClass.getDisplayCount() == 20) {
            GlobalClass.setLoadLevel(1);
            // At 20 the button is hidden during the load; onMessagesLoaded shows it again if the
            // count is still at least 20.
            moreMessagesButton.setVisibility(View.GONE);
            nextHidden = false;
        } else if (GlobalClass.getDisplayCount() == 40) {
            GlobalClass.setLoadLevel(2);
            nextHidden = false;
        } else if (GlobalClass.getDisplayCount() != 100) {
            moreMessagesButton.setVisibility(View.GONE);
            nextHidden = true;
        } else {
            GlobalClass.setLoadLevel(3);
            nextHidden = false;
        }
        stopRefreshThread();
        reloadMessages();
    }

    /**
     * Replaces this instance with a fresh one without animation; the new onCreate resets the
     * GlobalClass state and loads the list again.
     */
    public void restartActivity() {
        Intent intent = new Intent(this, Inbox_All.class);
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }
}
