/*
 * Shows the privacy statement in a scrolling TextView with the action bar hidden, and records the
 * user's answer before closing. Each button writes the "privacy statement" boolean (true for OK,
 * false for not OK) into the same "detecting helper" preferences that hold the piano list sort
 * orders, then finishes the activity.
 */
package com.lanririx.pianotunerpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

public class PrivacyStatementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_statement);
        // requireNonNull throws if the theme provides no action bar.
        Objects.requireNonNull(getSupportActionBar()).hide();

        TextView privacyStatementContent = findViewById(R.id.privacy_statement_content_textView);
        // Lets the TextView scroll its own text without a surrounding ScrollView.
        privacyStatementContent.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    public void pressOKButton(View view) {
        SharedPreferences preferences = getSharedPreferences("detecting helper", Context.MODE_PRIVATE);
        SharedPreferences.Editor detectingHelperEditor = preferences.edit();
        detectingHelperEditor.putBoolean("privacy statement", true);
        // apply writes to disk in the background, so finish runs without waiting for the write.
        detectingHelperEditor.apply();

        finish();
    }

    public void pressNotOKButton(View view) {
        SharedPreferences preferences = getSharedPreferences("detecting helper", Context.MODE_PRIVATE);
        SharedPreferences.Editor detectingHelperEditor = preferences.edit();
        detectingHelperEditor.putBoolean("privacy statement", false);
        detectingHelperEditor.apply();

        finish();
    }
}
