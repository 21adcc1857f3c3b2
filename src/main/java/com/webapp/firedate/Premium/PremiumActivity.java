/*
 * Shows the premium screen by inflating the premium_activity layout; the activity adds no
 * behaviour of its own.
 */
package com.webapp.firedate.Premium;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.webapp.R;

public class PremiumActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.premium_activity);


    }
}
