/*
 * Finishes immediately inside onCreate, so launching it shows no screen and does nothing else.
 */
package com.pelvabex.herd.view.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class KillerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
