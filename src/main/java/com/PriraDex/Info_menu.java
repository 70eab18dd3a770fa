/*
 * Shows the info screen from its layout, makes the links in one text view tappable, and closes
 * with the activity's exit transition when Back is pressed.
 */
package com.PriraDex;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class Info_menu extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.info_menu);

        TextView text = findViewById(R.id.text3);
        // Without this movement method the links in the text would be drawn but would not respond
        // to taps.
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }    //on Create
 
    @Override
    public void onBackPressed()

        {
            finishAfterTransition();    //Efekt przejścia
        }
  }     //Info menu
