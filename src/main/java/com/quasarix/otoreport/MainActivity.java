package com.quasarix.otoreport;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.quasarix.otoreport.library.DatabaseHelper;

// The home screen: with "logout" the member's row goes, with "keluar" the app closes
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logout empties the whole user table, so getUserDetails then gives an empty map.
        if (getIntent().getBooleanExtra("logout", false)) {
            DatabaseHelper.getInstance(this).getWritableDatabase().delete("user", null, null);
        }
        // finishAffinity also finishes every activity below this one in the task.
        if (getIntent().getBooleanExtra("keluar", false)) {
            finishAffinity();
        }
    }
}
