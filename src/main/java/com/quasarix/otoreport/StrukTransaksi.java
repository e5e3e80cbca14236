/*
 * Shows the struk string and the kodedata extra in one TextView built in code as the whole screen;
 * a missing extra shows as "null".
 */
package com.quasarix.otoreport;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.otoreport.ekareload.R;

// The receipt of the transaction named by "kodedata"
public class StrukTransaksi extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView struk = new TextView(this);
        struk.setText(getString(R.string.struk) + " " + getIntent().getStringExtra("kodedata"));
        setContentView(struk);
    }
}
