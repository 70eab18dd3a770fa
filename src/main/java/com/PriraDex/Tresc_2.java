/*
 * Shows one mail message at a time from the shared message list and lets the user step to the next
 * one, mark the current one for deletion, or add the sender or the sender's domain to a
 * per-account spam list. The list in GlobalClass stores each message as a pair of cards: the card
 * at an even index holds the sender address, and the card after it holds the subject, date,
 * number, body and content type. Each display rewrites the pair as read, stores the list back in
 * GlobalClass and bumps a counter that shows an interstitial ad on every twelfth opening. A banner
 * ad is loaded at start. A body that has not yet arrived is awaited on a background thread and
 * rendered on the UI thread.
 */
package com.PriraDex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.gson.Gson;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import model.MailCard;

public class Tresc_2 extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Initialization callback passed to MobileAds.initialize; its result is not acted on.
     */
    private static void onAdsInitialized(InitializationStatus initializationStatus) {
        //intentionally blank
    }

    /**
     * Pairs of cards: index 2k is the sender card and index 2k+1 the content card of the same
     * message.
     */
    private List<MailCard> messages = new ArrayList<>();
    private SharedPreferences prefs;
    private ProgressBar progressBar;
    private String body;
    private String messageNumber;
    private String subject;
    private String date;
    private String contentType;
    private String address;
    private int nextIndex;
    /**
     * Even index of the current pair's sender card; nextIndex is always this plus one.
     */
    private int messageIndex;
    public TextView titleView;
    public TextView addressView;
    public TextView dateView;
    public WebView webView = null;
//Dane spamu
    private SharedPreferences spamprefs;
    private SharedPreferences.Editor editor1;
    private String domain;
    /**
     * Name of the current account's spam preferences file, chosen in createDialog.
     */
    private String prefs_name;
    private int spam_count = 0;
    private Toolbar toolbar;
    private InterstitialAd mInterstitialAd;
    private int open_count = 0;    //ilość otwarć
    /**
     * Number of messages displayed here. onDestroy subtracts it from the global unread count.
     */
    private int readCount;
    private AdView adView;
    private AdView mBanner;
    /**
     * Size of the list, set in openRequestedMessage. Next and delete close the screen once the
     * even index reaches it.
     */
    private int messageCount;
    private ArrayList<String> spamlist;//Lista email
//AlertDialog

    private AlertDialog createDialog() {
        // Each account key maps to its own spam file, place1 to place4, so spam lists are kept per
        // account. The current entry count is read here so the dialog buttons append after the
        // last entry.
        String PREFS = GlobalClass.getLoginKey();
        switch (PREFS) {
            case "Login_1":
                prefs_name = "place1";
                break;
            case "Login_2":
                prefs_name = "place2";
                break;
            case "Login_3":
                prefs_name = "place3";
                break;
            case "Login_4":
                prefs_name = "place4";
                break;
        }
        spamprefs = getSharedPreferences(prefs_name, MODE_PRIVATE);
        editor1 = spamprefs.edit();
        spam_count = spamprefs.getInt("count", 0);  //Ilość Spamu

        // The positive button adds the full sender address, the neutral button only the part after
        // "@", and the negative button just closes the dialog.
        return new AlertDialog.Builder(this)

                .setMessage("Dodaj do listy spamu?")

                .setPositiveButton("email", (di, id) -> addEmailToSpam(di, id))

                .setNeutralButton("domenę", (di, id) -> addDomainToSpam(di, id))

                .setNegativeButton("ANULUJ ", (di, id) -> cancelDialog(di, id))
                .create();

    }  //AlertDialog

    @RequiresApi(api = Build.VERSION_CODES.P)
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.tresc);

        addressView = findViewById(R.id.adres);
        titleView = findViewById(R.id.tytul);
        dateView = findViewById(R.id.my_date);
        webView = findViewById(R.id.webView);

        progressBar = findViewById(R.id.progressBar);
        ImageView add = findViewById(R.id.add);
        ImageView next = findViewById(R.id.next);
        ImageView delete = findViewById(R.id.delete);

        // The ad counter is always kept in the Login_1 file, whichever account is open.
        prefs = getSharedPreferences("Login_1", MODE_PRIVATE);//PREFS domyślnie

        // The bar stays visible until a body is rendered, including when no message matches the
        // requested number.
        progressBar.setVisibility(View.VISIBLE);//Nowa wiadomośc

        delete.setOnClickListener(this::onDeleteClick);
        next.setOnClickListener(this::onNextClick);
        add.setOnClickListener(this::onAddClick);

        setSupportActionBar(toolbar);

        webView.setScrollContainer(false);//Efekt strony poza ekranem
        //WebView ////

        webView.getSettings().setMinimumFontSize(16);//wielkość czcionki
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);//Nie widoczne
        webView.getSettings().setAllowFileAccess(true);//dostęp do plików
        //WebView         ####

        MobileAds.initialize(this, Tresc_2::onAdsInitialized);

        FrameLayout adContainerView = findViewById(R.id.adView);
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.App_ads));
        adContainerView.addView(adView);
        setmAdview_tresc(adView);
        loadBannerAd();

        // Clearing the reference after dismissal keeps a shown ad from being shown again. Since
        // loading happens only here in onCreate, at most one interstitial appears per visit to
        // this screen.
        FullScreenContentCallback fullScreenContentCallback =
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Set the mInterstitialAd variable to null so that it is not reused.
                        setInterstitialAd(null);
                    }
                };
        InterstitialAd
                .load(
                        getApplicationContext(),
                        getString(R.string.InterstitialAd),
                        new AdRequest.Builder().build(),
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {//jeśli to okak

                                setInterstitialAd(interstitialAd);
                                getInterstitialAd().setFullScreenContentCallback(fullScreenContentCallback);

                            }

                            // A failed load leaves mInterstitialAd null, so the counter still
                            // resets at the threshold but nothing is shown.
                            @Override       // lub to jak to źle
                            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {

                            }
                        });

        // Runs last, so the views, the preferences and the ad callbacks exist before the first
        // message is displayed.
        openRequestedMessage();

    }    //onCreate

    /**
     * mBanner refers to the same AdView as adView; onDestroy releases the banner through this
     * getter.
     */
    private AdView mAdview_tresc() {
        return mBanner;
    }

    private void setmAdview_tresc(AdView mAdview_tresc) {
        this.mBanner = mAdview_tresc;
    }

    ////Rekalma internetowa
    private AdSize computeAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts the width to density-independent pixels. For example, 1080 pixels at density
        // 2.75 gives 392, because the int cast drops the .7.
        int adWidth = (int) (widthPixels / density);

        // Get the ad size for this width.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }     //compute AD SIZE
    private void loadBannerAd() {

        // The request registers one test device, so that device receives test ads instead of live
        // ones.
        AdRequest adRequest =
                new AdRequest.Builder()
                        .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                        .build();
        AdSize adSize = computeAdSize();

        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }

    ////Interstitial Ad
    private InterstitialAd getInterstitialAd() {
        return mInterstitialAd;
    }
    private void setInterstitialAd(InterstitialAd interstitialAd) {
        this.mInterstitialAd = interstitialAd;
    }
    ////Interstitial Ad   ####

    private void openRequestedMessage() {
        // Reads the shared list and the number of the message chosen for opening; setAction(1) is
        // handed to GlobalClass before the scan.
        messages = GlobalClass.getMessages();
        String openedMessageNumber = GlobalClass.getOpenedMessageId();
        GlobalClass.setAction(1);
        if (messages != null) {

            messageCount = messages.size();
            messageIndex = 0;
            // Walks the list two cards at a time and compares each content card's number with the
            // requested one. For example, a match at index 5 gives messageIndex 4 and nextIndex 5.
            // If nothing matches, no message is shown.
            while (messageCount > messageIndex) {

                messageNumber = messages.get(messageIndex + 1).getMessageNumber();
                if (messageNumber.equals(openedMessageNumber))//Jeśli to otwierana wiadomość, pobierz
                {

                    nextIndex = messageIndex + 1;
                    messageNumber = messages.get(nextIndex).getMessageNumber();
                    address = messages.get(messageIndex).getText();
                    subject = messages.get(nextIndex).getText();
                    date = messages.get(nextIndex).getDate();
                    contentType = messages.get(nextIndex).getContentType();
                    body = messages.get(nextIndex).getBody();

                    showCurrentMessage();

                    readCount++;

                    Boolean loadComplete = true;
                    Boolean contentIsLoading = false;

                    // Both cards are rebuilt with loadComplete true and contentIsLoading false,
                    // which marks the pair as read, and the list is stored back globally.
                    messages.set(messageIndex, new MailCard(address, null, 0, null, null, null, loadComplete, contentIsLoading));
                    messages.set(nextIndex, new MailCard(subject, date, 1, messageNumber, body, contentType, loadComplete, contentIsLoading));
                    GlobalClass.setMessages(messages);

                    open_count = prefs.getInt("openmgslist", 0);

                    // The counter climbs to 11. The opening that finds it at 11 resets it to 0 and
                    // shows the interstitial if one is loaded, so an ad appears on every twelfth
                    // opened message.
                    if (open_count > 10) {
                        prefs.edit().putInt("openmgslist", 0).apply();

                        if (mInterstitialAd != null)

                            mInterstitialAd.show(Tresc_2.this);

                    } else {
                        prefs.edit().putInt("openmgslist", (open_count + 1)).apply();
                    }
                    break;
                }
                messageIndex = messageIndex + 2;
            }
        }
    }      //Open Requested Message
    /**
     * Moves forward one pair and shows it the same way openRequestedMessage does. When no pair is
     * left, the activity closes. Exceptions are caught and ignored.
     */
    private void onNextClick(View view) {
        try {
            messages = GlobalClass.getMessages();//Odczyt z globalnej klasy naszego pliku
            messageIndex = (messageIndex + 2);
            // The bound is the messageCount captured at opening, not the size of the freshly read
            // list.
            if (messageIndex < messageCount) {//Sprawdzamy czy jest jeszcze kolejna wiadomość
                nextIndex = (messageIndex + 1);
                messageNumber = messages.get(nextIndex).getMessageNumber();
                address = messages.get(messageIndex).getText();
                subject = messages.get(nextIndex).getText();
                date = messages.get(nextIndex).getDate();
                contentType = messages.get(nextIndex).getContentType();
                body = messages.get(nextIndex).getBody();
                showCurrentMessage();
                readCount++; // readCount to liczba otwartych wiadomości
                Boolean loadComplete = true; //dodajemy te stringi na końcu zeby zmienily je na true i zwrocily wiadomosc juz przeczytana
                Boolean contentIsLoading = false;//albo false
                messages.set(messageIndex, new MailCard(address, null, 0, null, null, null, loadComplete, contentIsLoading));
                messages.set(nextIndex, new MailCard(subject, date, 1, messageNumber, body, contentType, loadComplete, contentIsLoading));
                GlobalClass.setMessages(messages);//Zapis do pliku
                open_count = prefs.getInt("openmgslist", 0);
                if (open_count > 10) {
                    prefs.edit().putInt("openmgslist", 0).apply();

                    if (mInterstitialAd != null)

                        mInterstitialAd.show(Tresc_2.this);

                } else {
                    prefs.edit().putInt("openmgslist", (open_count + 1)).apply();
                }
            } else {
                finishAfterTransition();//Powrót
            }
        } catch (Exception ignored) {
        }
    }   //Next
    private void onDeleteClick(View view) {
        try {
            messages = GlobalClass.getMessages();//Messages   Up
            //Oznaczenie bieżącej wiadomości
            messages.set(messageIndex, new MailCard(address, null, 0, null, null, null, true, true));
            messages.set(messageIndex + 1, new MailCard(subject, date, 1, messageNumber, body, contentType, true, true));
            GlobalClass.setMessages(messages);
            messageIndex = (messageIndex + 2);//+2
            if (messageIndex < messageCount) {//Gdy ilość maili nie została przekroczona

                nextIndex = (messageIndex + 1);
                messageNumber = messages.get(nextIndex).getMessageNumber();
                address = messages.get(messageIndex).getText();
                subject = messages.get(nextIndex).getText();
                date = messages.get(nextIndex).getDate();
                contentType = messages.get(nextIndex).getContentType();
                body = messages.get(nextIndex).getBody();

                showCurrentMessage();

                readCount++; // readCount to liczba otwartych wiadomości

                Boolean loadComplete = true;
                Boolean contentIsLoading = false;

                messages.set(messageIndex, new MailCard(address, null, 0, null, null, null, loadComplete, contentIsLoading));
                messages.set(messageIndex + 1, new MailCard(subject, date, 1, messageNumber, body, contentType, loadComplete, contentIsLoading));
                GlobalClass.setMessages(messages);//zapis do glob class
                open_count = prefs.getInt("openmgslist", 0);
                if (open_count > 10) {
                    prefs.edit().putInt("openmgslist", 0).apply();

                    if (mInterstitialAd != null)

                        mInterstitialAd.show(Tresc_2.this);
                } else {
                    prefs.edit().putInt("openmgslist", (open_count + 1)).apply();
                }
            } else {
                finishAfterTransition();//Powrót
            }
        } catch (Exception ignored) {
        }
    }   //Delete
    private void onAddClick(View view) {

        AlertDialog dialog = createDialog();
        dialog.show();//Wyświetlenie dyalogu
    }      //Add
    //Dialog add
    private void addEmailToSpam(DialogInterface di, int id) {
//Załadowanie listy spamu do SharedPreferences
        if (address.equals(findString(address)))//Czy w pamięci jest taki element?
        {
            Toast.makeText(getApplicationContext(), "Nie można dodać! Adres znajduje się na liście!", Toast.LENGTH_SHORT).show();
            di.dismiss();
        } else {//W innym przypadku dodaj

            // New entries go under "Lp." plus the current count. With three entries (Lp.0 to
            // Lp.2), the next one is Lp.3 and count becomes 4.
            editor1.putString(("Lp." + spam_count), address).apply();//nowa komórka
            editor1.putInt("count", (spam_count + 1)).apply();
            spam_count = spam_count + 1;

            if (spamlist != null) {
                spamlist.clear();
            }

            // The whole list is rebuilt from the Lp. keys with all whitespace removed and saved as
            // a JSON array string under "spam_list". Any Gson failure is ignored, so the Lp.
            // entries and the count stay updated even without the JSON copy.
            spamlist = new ArrayList<>();
            for (int q = 0; q < spam_count; q++) {

                String entry = spamprefs.getString(("Lp." + q), "");

                entry = (entry.replaceAll("\\s", ""));   //usuwa puste miejsca

                spamlist.add(entry);
            }
            //ArrayList na JSON
            try {
                String we = new Gson().toJson(spamlist);
                spamprefs.edit().putString("spam_list", we).apply();
            } catch (Exception ignored) {
            }
            Toast.makeText(getApplicationContext(), ("Dodano:  " + address), Toast.LENGTH_SHORT).show();
            di.dismiss();
        }//Else
    }    //AddEmail
    private void addDomainToSpam(DialogInterface di, int id) {

        domain = address.split("@")[1];

        // findString returns the value itself only if some stored value equals it, so an equal
        // result means a duplicate.
        if (domain.equals(findString(domain))) {
            Toast.makeText(getApplicationContext(), "Nie można dodać! Domena znajduje się na liście!", Toast.LENGTH_SHORT).show();
            di.dismiss();
        } else {//W innym przypadku dodaj domenę
            editor1.putString(("Lp." + spam_count), domain).apply();
            editor1.putInt("count", (spam_count + 1)).apply();
            spam_count = spam_count + 1;

            if (spamlist != null) {
                spamlist.clear();
            }

            spamlist = new ArrayList<>();

            for (int q = 0; q < spam_count; q++) {

                String entry = spamprefs.getString(("Lp." + q), "");

                entry = (entry.replaceAll("\\s", ""));   //auto.. usuwa puste miejsca

                spamlist.add(entry);
            }
            //ArrayList na JSON
            try {
                String we = new Gson().toJson(spamlist);
                spamprefs.edit().putString("spam_list", we).apply();
            } catch (Exception ignored) {
            }
            Toast.makeText(getApplicationContext(), ("Dodano domenę:  " + domain), Toast.LENGTH_SHORT).show();
            di.dismiss();
        }
    }  //Add domain
    private static void cancelDialog(DialogInterface di, int id) {
        di.dismiss();
    }       //Cancel Dialog
    /**
     * Runs on the UI thread once waitForBody has a body. A null content type falls to the HTML
     * branch.
     */
    private void showBody() {
        //Wyswietlanie wiadomości WEB
        try {
            if ((contentType != null) && contentType.startsWith("text/plain")) {
                // Plain text is HTML-escaped and its newlines are turned into line breaks, so
                // "a<b\nc" renders as "a&lt;b<br/>c".
                String ddd = TextUtils.htmlEncode(body);
                ddd = (ddd.replaceAll("\\n", "<br/>"));
                webView.loadDataWithBaseURL(null, ddd, "text/html", "utf-8", null);
            } else {//else
                String ddd = body;
                webView.loadDataWithBaseURL(null, ddd, "text/html", "utf-8", null);
            }
        } catch (Exception ignored) {
        }
        progressBar.setVisibility(View.GONE);

    }   //Wyświetlenie wiadomości

    /**
     * Runs on a worker thread and re-reads the content card at nextIndex until its body is
     * non-null, ignoring exceptions between attempts. The content type is taken from the same
     * read, so the two always belong together.
     */
    private void waitForBody() {
        String mjs = null;
        while (mjs == null) {    //Czekanie na treść
            try {
                body = (GlobalClass.getMessages().get(nextIndex).getBody());
                contentType = (GlobalClass.getMessages().get(nextIndex).getContentType());
                mjs = body;
            } catch (Exception ignored) {
            }
        }
        runOnUiThread(this::showBody);
    }

    /**
     * A loaded body is rendered at once. Otherwise the headers are shown, the web view is cleared,
     * the progress bar is turned on, and waitForBody fills in the body later.
     */
    private void showCurrentMessage() {
// Check if the content is already loaded or not.
        if (body != null) {//Pobierz zawartość HTML juz jesli jest
            // This branch requires contentType to be set whenever body is; only showBody handles a
            // null type.
            boolean plainText = contentType.startsWith("text/plain");
            try {
                if (plainText) {//Jeżeli typ text//plain to text..
                    String ddd = TextUtils.htmlEncode(body);
                    ddd = (ddd.replaceAll("\\n", "<br/>"));//regex dla /n *newLine*
                    webView.loadDataWithBaseURL(null, ddd, "text/html", "utf-8", null);
                } else {//Else nieznane HTML
                    String ddd = body;
                    webView.loadDataWithBaseURL(null, ddd, "text/html", "utf-8", null);
                }
            } catch (Exception ignored) {
            }
            addressView.setText(address);
            titleView.setText(subject);
            // The date is shown with two trailing spaces after it.
            String fccd = date + "  ";
            dateView.setText(fccd);
            progressBar.setVisibility(View.GONE);   //Data  to(String)
        }
        // Content is not loaded, show loading indicator.
        else {//Brak wiadomości take show loading indicator
            progressBar.setVisibility(View.VISIBLE);        //Pobieranie
            addressView.setText(address);//Text , tytuł i progressbar
            titleView.setText(subject);
            String fccd = date + "  ";
            dateView.setText(fccd);
            webView.loadUrl("");
            new Thread(this::waitForBody).start();
        }
    }

    /**
     * Scans every value in the spam file, including the count and spam_list entries, and returns
     * the first one equal to the searched text. If none matches, it returns "0".
     */
    public String findString(String what) {
        Map<String, ?> wo;
        wo = spamprefs.getAll();
        for (Map.Entry<String, ?> stringEntry : wo.entrySet()) {
            Map.Entry<String, ?> en = stringEntry;
            if (what.equals(en.getValue())) {//Czy istnieje taki wpis?
                return (String) en.getValue();
            }
        }
        return String.valueOf(0);
    }

    @Override
    public void onBackPressed()
    {
        // Writes the locally marked list back before closing, so the read and delete marks reach
        // GlobalClass.
        GlobalClass.setMessages(messages);
        finishAfterTransition();//Powrót
    }   //Back

    @Override          //destroy
    public void onDestroy() {
        GlobalClass.setMessages(messages);//Messages UP1 lokalnie
        // Every message shown here, counted in readCount, lowers the global unread total by one.
        GlobalClass.setUnreadCount(GlobalClass.getUnreadCount() - readCount);//Messages Up Global

        // Releases the banner once and clears the reference, so a second destroy does not reach
        // it.
        if (mAdview_tresc() != null) {

            mAdview_tresc().destroy();        //Reallease and null resource
            setmAdview_tresc(null);
        }
        super.onDestroy();

    }   //onDestroy
}    // szczegóły
