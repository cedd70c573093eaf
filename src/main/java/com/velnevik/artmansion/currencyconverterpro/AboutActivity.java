/*
 * Inflates activity_about as the about screen's whole content; it keeps no state and reads nothing
 * from the intent that opens it.
 */
package com.velnevik.artmansion.currencyconverterpro;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the app's name. MainActivity opens it from the action bar's "about" item.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
