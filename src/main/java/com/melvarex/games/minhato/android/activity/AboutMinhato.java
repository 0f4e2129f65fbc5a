/*
 * Shows a static about screen: when created, the activity only inflates the about layout, and it
 * has no other behavior.
 */
package com.melvarex.games.minhato.android.activity;

import com.melvarex.games.minhato.R;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;


public class AboutMinhato extends AppCompatActivity {
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
    }
}
