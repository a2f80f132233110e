/*
 * Shows a bundled about page in a WebView, sliding in on entry and sliding back out in reverse on
 * every exit.
 */
package com.renravia.worldwalking.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWActivity;
import com.renravia.worldwalking.support.Preferences;

public class SettingsAboutActivity extends WWActivity {

    Preferences.StepsType stepsType;

    /**
     * The animation is set right after startActivity so that it applies to this transition.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, SettingsAboutActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.fragment_slide_right_in, R.anim.fragment_slide_left_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_settings_about);

        prepareWebView();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fragment_slide_left_in, R.anim.fragment_slide_right_out);
    }

    /**
     * Both back and finish set the reverse animation, so either way out mirrors the entry.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fragment_slide_left_in, R.anim.fragment_slide_right_out);
    }

    @Override
    protected void applyFonts() {
        this.dosisSemiBold(R.id.textViewHeader);
    }

    private void prepareWebView() {
        WebView wv = (WebView) findViewById(R.id.webView);
        // UTF-8 is only the default encoding, used when the asset page doesn't declare its own.
        wv.getSettings().setDefaultTextEncodingName("utf-8");
        wv.loadUrl("file:///android_asset/about.html");
    }
}
