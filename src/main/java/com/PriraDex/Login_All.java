/*
 * Edits one of four stored mail accounts: a slot name read at start picks the preferences file,
 * the fields are filled from that file on resume, and they are written back both on save and on
 * pause. The email and password go through StringCipher on the way in and out, while name, server
 * and port are stored as typed under the keys n1 to n5. A text watcher on the email field fills in
 * an IMAP server and port 993 when the address contains a known domain. A one-shot flag keeps that
 * watcher from firing when onResume writes the stored email into the field, so the stored server
 * and port are not overwritten.
 */
package com.PriraDex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class Login_All extends androidx.appcompat.app.AppCompatActivity  {

    /**
     * The same cipher instance encrypts in saveAccount and onPause and decrypts in onResume, so
     * the stored email and password round-trip through it.
     */
    private final StringCipher stringCipher = new StringCipher();
    private EditText login;
    private EditText email;
    private EditText passwd;
    private EditText server;
    private EditText port;
    private SharedPreferences prefs;
    private String PREFS;
    private String imie;
    private String email1;
    private String haslo1;
    private String server1;
    private String port1;
    private SharedPreferences.Editor editor;
    /**
     * One-shot guard: while it is true, the next email text change only clears it and skips
     * autofill. onCreate and onResume set it just before the stored email reaches the field.
     */
    private boolean mTyping = false;
    /**
     * Extra domains that all share one server, filled in onCreate. They are checked only when none
     * of the fixed domain branches match.
     */
    private String[] domeny;
    private final TextWatcher mWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            // The checks run in order and the first substring match wins. An address whose domain
            // appears only in the domain list falls through every fixed branch and gets the shared
            // server from the loop below.
            if (!mTyping) {

                if (getEmail().getText().toString().contains("wp.pl")) {
                    setServer("imap.wp.pl");
                } else if (getEmail().getText().toString().contains("interia.pl")) {
                    setServer("poczta.interia.pl");
                } else if (getEmail().getText().toString().contains("gmail.com")) {
                    setServer("imap.gmail.com");
                } else if (getEmail().getText().toString().contains("o2.pl")) {
                    setServer("poczta.o2.pl");
                } else if (getEmail().getText().toString().contains("aol.com")) {
                    setServer("imap.aol.com");

                } else if (getEmail().getText().toString().contains("qq.com")) {
                    setServer("imap.qq.com");
                } else if (getEmail().getText().toString().contains("gazeta.pl")) {
                    setServer("imap.gazeta.pl");
                } else if (getEmail().getText().toString().contains("outlook.com")) {
                    setServer("imap-mail.outlook.com");
                } else if (getEmail().getText().toString().contains("poczta.pl")) {
                    setServer("imap.poczta.pl");
                } else if (getEmail().getText().toString().contains("yahoo.com")) {
                    setServer("imap.mail.yahoo.com");

                } else {
                    boolean found = false;
                    for (String str : getDomeny()) {

                        if (getEmail().getText().toString().contains(str)) {
                            setServer("imap.poczta.onet.pl");
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        // An unrecognised address leaves the server and port fields, and their
                        // stored values, untouched.
                        return;    //Nieznana domena
                    }

                }   // Else
                // The chosen server and port are written to the account's preferences at once,
                // before any save, and mirrored into the visible fields. Every match gets port
                // 993.
                getPrefs().edit().putString("n4", getServer()).apply();
                getServer_Field().setText((getServer()));
                setPort("993");
                getPrefs().edit().putString("n5", getPort()).apply();
                getPort_Field().setText((getPort()));

            }   //If
            else setTyping(false);
        }
    };

    public Login_All() throws Exception {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        setTyping(true);    //AutoUzupełnienie

        setDomeny(new String[]{"onet.pl", "onet.eu", "vp.pl", "buziaczek.pl", "amorki.pl", "autograf.pl"});

        login = findViewById(R.id.L_Text1);
        email = findViewById(R.id.L_Text2);
        passwd = findViewById(R.id.L_Text3);
        server = findViewById(R.id.L_Text4);
        port = findViewById(R.id.L_Text5);

        Button save = findViewById(R.id.L_btn);
        Button info = findViewById(R.id.info);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveAccount();
            }
        });

        info.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openInfo();
            }
        });

        // The watcher is attached after the guard is set, so the first change it sees is the
        // stored email written by onResume, and it skips that one.
        getEmail().addTextChangedListener(mWatcher);    //Listener zmiany tekstu

        // The slot choice is kept under "poup_login" in the "Login_1" file. Its value, Login_1 to
        // Login_4, names the preferences file that holds this account's data.
        SharedPreferences PREFS_ZNAD = this.getSharedPreferences("Login_1", MODE_PRIVATE);

        String Wybrano = PREFS_ZNAD.getString("poup_login", "");

        if (Wybrano.equals("Login_1")) {

            PREFS = "Login_1";
        } else if (PREFS_ZNAD.getString("poup_login", "").equals("Login_2")) {

            PREFS = "Login_2";
        } else if (PREFS_ZNAD.getString("poup_login", "").equals("Login_3")) {

            PREFS = "Login_3";
        } else if (PREFS_ZNAD.getString("poup_login", "").equals("Login_4")) {
            PREFS = "Login_4";
        }

        // Every later read and write goes through this file, so onResume loads the selected slot
        // and save writes back into it.
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);

    }    //on Create

    public void openInfo() {
        Intent intent = new Intent(this, Info_login.class);
        startActivity(intent);

    }  //Otwarcie info


    public void saveAccount() {
        imie = login.getText().toString();

        // Only the email and password pass through the cipher; the name, server and port are
        // stored as entered.
        final String emailEnc = stringCipher.encrypt(getEmail().getText().toString());
        email1 = emailEnc;

        final String emailPass = stringCipher.encrypt(passwd.getText().toString());
        haslo1 = emailPass;

        server1 = server.getText().toString();
        port1 = port.getText().toString();
        setEditor(getPrefs().edit());
        // The key layout is n1 name, n2 email, n3 password, n4 server and n5 port. onResume and
        // the text watcher use the same keys.
        getEditor().putString("n1", imie).putString("n2", email1).putString("n3", haslo1)
                .putString("n4", server1).putString("n5", port1).apply();

        Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
        finish();
        hideKeyboard();

    }   //Zapisywanie danych

    @Override
    public void onBackPressed()

    {
        finishAfterTransition();   //Powrót

    }   //Back

    @Override
    public void onResume() {
        super.onResume();
        login.setText((getPrefs().getString("n1", "")));
        setTyping(true);    // the stored email must not refill the stored server and port
        // The stored email and password are decrypted with the same StringCipher that encrypted
        // them.
        getEmail().setText(stringCipher.decrypt(getPrefs().getString("n2", "")));
        passwd.setText(stringCipher.decrypt(getPrefs().getString("n3", "")));
        getServer_Field().setText(getPrefs().getString("n4", ""));
        getPort_Field().setText(getPrefs().getString("n5", ""));

    }   //onResume

    /**
     * Repeats saveAccount's writes, so leaving the screen without pressing save still keeps what
     * was typed. It also runs after saveAccount calls finish and writes the same values a second
     * time.
     */
    @Override
    public void onPause() {
        super.onPause();

        imie = login.getText().toString();

        final String emailEnc = stringCipher.encrypt(getEmail().getText().toString());
        email1 = emailEnc;

        final String emailPass = stringCipher.encrypt(passwd.getText().toString());
        haslo1 = emailPass;

        server1 = (server.getText().toString());
        port1 = (port.getText().toString());

        setEditor(getPrefs().edit());

        getEditor().putString("n1", imie);
        getEditor().putString("n2", email1);
        getEditor().putString("n3", haslo1);
        getEditor().putString("n4", server1);
        getEditor().putString("n5", port1);

        getEditor().apply();

    }   //onPause


    /**
     * Does nothing when no view has focus. Otherwise it asks the input method manager to hide the
     * keyboard for that view's window.
     */
    private void hideKeyboard() {
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }   //Ukrycie klawiatury

    public void setTyping(boolean b) {
        this.mTyping = b;
    }

    public String[] getDomeny() {
        return domeny;
    }
    public void setDomeny(String[] domeny) {
        this.domeny = domeny;
    }

    public EditText getEmail() {
        return email;
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    public SharedPreferences.Editor getEditor() {
        return editor;
    }
    public void setEditor(SharedPreferences.Editor editor) {
        this.editor = editor;
    }

    public EditText getPort_Field() {
        return port;
    }

    public EditText getServer_Field() {
        return server;
    }

    /**
     * port1 and server1 hold whichever came last: the autofill result or the value read from the
     * field on save or pause.
     */
    public String getPort() {
        return port1;
    }
    public void setPort(String port1) {
        this.port1 = port1;
    }

    public String getServer() {
        return server1;
    }
    public void setServer(String server1) {
        this.server1 = server1;
    }

} //Koniec Login_All
