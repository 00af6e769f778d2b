/*
 * Shows a bundled HTML help page chosen by the screen that opened it. onCreate reads the help type
 * from the Intent, picks a Chinese or English asset by the default locale's language, and loads it
 * into a WebView. closeActivity finishes the screen with a slide animation.
 */
package com.lanririx.pianotunerpro;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;
import java.util.Objects;

public class HelpActivity extends AppCompatActivity {
    /**
     * Intent extra key for the from* codes below, which name the screen that asked for help.
     */
    public static final String Help_Type = "help type";
    public static final int fromCheckTuningCurveChart = 3;
    public static final int fromCurveList = 8;
    public static final int fromDetectedTuningCurveChart = 4;
    public static final int fromOverpullSettings = 10;
    public static final int fromPianoList = 7;
    public static final int fromPianoSetting = 6;
    public static final int fromResultChart = 2;
    public static final int fromSelectTuningCurveKeys = 9;
    public static final int fromStart = 1;
    public static final int fromTuning = 5;
    WebView helpView;
    /**
     * fromStart is also the fallback when the Intent carries no type.
     */
    int helpType = fromStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        Objects.requireNonNull(getSupportActionBar()).hide();
        this.helpType = getIntent().getIntExtra(Help_Type, fromStart);
        this.helpView = (WebView) findViewById(R.id.webView);
        // Only a language of exactly "zh" gets the Chinese pages; every other language gets
        // English.
        if (Locale.getDefault().getLanguage().equals("zh")) {
            // fromCheckTuningCurveChart and fromDetectedTuningCurveChart share one page.
            if (this.helpType == fromCheckTuningCurveChart) {
                this.helpView.loadUrl("file:///android_asset/tuning_curve_chs.html");
            } else if (this.helpType == fromDetectedTuningCurveChart) {
                this.helpView.loadUrl("file:///android_asset/tuning_curve_chs.html");
            } else if (this.helpType == fromTuning) {
                this.helpView.loadUrl("file:///android_asset/tuning_piano_chs.html");
            } else if (this.helpType == fromResultChart) {
                this.helpView.loadUrl("file:///android_asset/result_curve_chs.html");
            } else if (this.helpType == fromCurveList) {
                this.helpView.loadUrl("file:///android_asset/curve_list_chs.html");
            } else if (this.helpType == fromSelectTuningCurveKeys) {
                this.helpView.loadUrl("file:///android_asset/select_tuningcurve_keys_chs.html");
            } else if (this.helpType == fromOverpullSettings) {
                this.helpView.loadUrl("file:///android_asset/overpull_settings_chs.html");
            } else if (this.helpType == fromPianoSetting) {
                this.helpView.loadUrl("file:///android_asset/piano_settings_chs.html");
            } else {
                // fromStart, fromPianoList and any unlisted code reach the general page, and only
                // this case retitles the screen to About.
                this.helpView.loadUrl("file:///android_asset/help_chs.html");
                ((TextView) findViewById(R.id.helptitle_textView)).setText(getString(R.string.about));
            }
        } else {
            // Same mapping as the Chinese branch, using the _en pages.
            if (this.helpType == fromCheckTuningCurveChart) {
                this.helpView.loadUrl("file:///android_asset/tuning_curve_en.html");
            } else if (this.helpType == fromDetectedTuningCurveChart) {
                this.helpView.loadUrl("file:///android_asset/tuning_curve_en.html");
            } else if (this.helpType == fromTuning) {
                this.helpView.loadUrl("file:///android_asset/tuning_piano_en.html");
            } else if (this.helpType == fromResultChart) {
                this.helpView.loadUrl("file:///android_asset/result_curve_en.html");
            } else if (this.helpType == fromCurveList) {
                this.helpView.loadUrl("file:///android_asset/curve_list_en.html");
            } else if (this.helpType == fromSelectTuningCurveKeys) {
                this.helpView.loadUrl("file:///android_asset/select_tuningcurve_keys_en.html");
            } else if (this.helpType == fromOverpullSettings) {
                this.helpView.loadUrl("file:///android_asset/overpull_settings_en.html");
            } else if (this.helpType == fromPianoSetting) {
                this.helpView.loadUrl("file:///android_asset/piano_settings_en.html");
            } else {
                this.helpView.loadUrl("file:///android_asset/help_en.html");
                ((TextView) findViewById(R.id.helptitle_textView)).setText(getString(R.string.about));
            }
        }
    }

    public void closeActivity(View view) {
        finish();
        // Called right after finish(), so the closing transition slides in from the left with no
        // exit animation.
        overridePendingTransition(android.R.anim.slide_in_left, 0);
    }
}
