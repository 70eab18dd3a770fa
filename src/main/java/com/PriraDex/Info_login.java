/*
 * Shows the info_login layout, makes links in its text1 view respond to taps through
 * LinkMovementMethod, and closes with the exit transition when back is pressed.
 */
package com.PriraDex;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class Info_login extends AppCompatActivity {
    @Override
    public void onBackPressed() {
        finishAfterTransition();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_login);

        TextView text1 = findViewById(R.id.text1);
        text1.setMovementMethod(LinkMovementMethod.getInstance());
    }

}
