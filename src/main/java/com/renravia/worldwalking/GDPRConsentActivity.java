package com.renravia.worldwalking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renravia.worldwalking.api.UserCalls;
import com.renravia.worldwalking.support.Fonts;

/**
 * An activity to request GDPR consent from existing users.
 */
public class GDPRConsentActivity extends WWActivity
{
    public static void start(Activity caller) {
        caller.startActivity(new Intent(caller, GDPRConsentActivity.class));
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState  any saved state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_gdpr_consent);
        // Views are looked up only after the layout has been passed to the superclass.
        prepareScreen();
    }

    /**
     * Apply fonts to Views.
     */
    @Override
    protected void applyFonts() {
        Fonts.bariolLight(this, (TextView) findViewById(R.id.textTitle));
        Fonts.bariolRegular(this, (TextView) findViewById(R.id.textBody));
        Fonts.bariolRegular(this, (TextView) findViewById(R.id.checkTerms));
        Fonts.bariolRegular(this, (TextView) findViewById(R.id.buttonDecline));
        Fonts.bariolRegular(this, (TextView) findViewById(R.id.buttonAgree));
    }

    /**
     * Switch the progress overlay on or off.
     *
     * @param inProgress  whether the activity is loading or not.
     */
    private void toggleProgress(boolean inProgress) {
        findViewById(R.id.mainContainer).setVisibility(inProgress ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.progressBar).setVisibility(inProgress ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Prepare the screen for display.
     */
    private void prepareScreen() {


        // Make terms link work
        TextView textBody = findViewById(R.id.textBody);
        // Without a movement method, links inside the body text are not clickable.
        textBody.setMovementMethod(LinkMovementMethod.getInstance());

        //
        // Set decline button listener
        //
        findViewById(R.id.buttonDecline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Launch the delete confirmation screen
                GDPRDeleteActivity.start(GDPRConsentActivity.this, true);
                // This screen finishes here. The delete screen is told it came from here, so it
                // starts this screen again on cancel or back.
                finish();
            }
        });

        //
        // Set agree button listener
        //
        findViewById(R.id.buttonAgree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CheckBox checkTerms = findViewById(R.id.checkTerms);
                if ( !checkTerms.isChecked()) {
                   showMessage("Please confirm you agree to the Privacy Policy");
                } else {
                    // The overlay hides the main container, so the buttons cannot be pressed again
                    // while the call is running.
                    toggleProgress(true);
                    UserCalls.updateUserConsent(GDPRConsentActivity.this, GDPRConsentActivity.this);
                }
            }
        });
    }

    //
    // Consent call callbacks
    //

    public void updateUserConsentSucceeded() {

        // Move to main screen
        MainActivity.start(this, MainActivity.Page.HOME, false, null);
        // Finishing keeps Back from returning to the consent screen after consent is given.
        finish();
    }

    public void updateUserConsentFailed(boolean hasMessage, String message) {

        // Hide the progress overlay
        toggleProgress(false);

        // Without a server message, the failure is reported as a lost connection.
        if (hasMessage) {
            showMessage(message);
        } else {
            noConnection();
        }
    }

    public void updateUserConsentNoConnection() {

        // Hide the progress overlay
        toggleProgress(false);

        noConnection();
    }
}
