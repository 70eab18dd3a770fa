/*
 * Shows the info_inbox layout, which Inbox_All opens from its menu, makes links in its text1 view
 * respond to taps, and closes with the exit transition on back.
 */
package com.PriraDex;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class Info_Inbox extends AppCompatActivity {
    @Override
    public void onBackPressed() {
        finishAfterTransition();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_inbox);

        TextView text1 = findViewById(R.id.text1);
        text1.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
