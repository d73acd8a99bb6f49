/*
 * A screen that only shows the activity_updates layout; it reads no extras and holds no state.
 */
package com.ralvator.master.grandhouse;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Tells the user that a newer version is available.
 */
public class UpdatesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_updates);
    }
}
