/*
 * Confirms deletion of the user's account in one of two modes, fixed by the boolean passed to
 * start(). In consent mode, which is reached from the decline button of the GDPR consent screen, a
 * checkbox confirms the deletion and no password is needed. In the other mode the password must be
 * entered. The flag is read once in onCreate, and it decides which input is shown, which
 * UserCalls.deleteAccount overload runs, and where cancel and back lead. A delete click shows the
 * progress overlay and passes this activity as the callback target. One of the three callbacks at
 * the end then either logs out to a cleared login stack, or hides the overlay and reports the
 * error.
 */
package com.renravia.worldwalking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.renravia.worldwalking.api.UserCalls;
import com.renravia.worldwalking.support.Fonts;

/**
 * An activity to confirm deletion of a user's account.
 */
public class GDPRDeleteActivity extends WWActivity
{
    /**
     * Whether this activity was launched from the GDPR consent activity or not.
     */
    private boolean fromGDPRConsentActivity;

    /**
     * The mode travels only as this intent extra, which onCreate reads back; true selects consent
     * mode.
     */
    public static void start(Activity caller, boolean fromGDPRConsentActivity) {
        Intent intent = new Intent(caller, GDPRDeleteActivity.class);
        intent.putExtra("fromGDPRConsentActivity", fromGDPRConsentActivity);
        caller.startActivity(intent);
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState  any saved state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_gdpr_delete);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // getExtras() returns null when the intent carries no extras, so this line depends on the
        // activity being launched through start().
        fromGDPRConsentActivity = bundle.getBoolean("fromGDPRConsentActivity");

        // Exactly one confirmation input is visible: the checkbox in consent mode, the password
        // field otherwise.
        findViewById(R.id.checkTerms).setVisibility(fromGDPRConsentActivity ? View.VISIBLE : View.GONE);
        findViewById(R.id.editPassword).setVisibility(fromGDPRConsentActivity ? View.GONE : View.VISIBLE);

        prepareScreen();
    }

    @Override
    public void onBackPressed() {

        // The consent screen finishes itself when it opens this one. Relaunching it here stops
        // back from skipping past consent, and cancel below does the same.
        if (fromGDPRConsentActivity) {
            GDPRConsentActivity.start(this);
        }
        super.onBackPressed();
    }

    /**
     * Apply fonts to Views.
     */
    @Override
    protected void applyFonts() {
        Fonts.bariolLight(this, (TextView) findViewById(R.id.textTitle));
        Fonts.bariolRegular(this, (TextView) findViewById(R.id.textBody));
        Fonts.bariolRegular(this, (TextView) findViewById(R.id.checkTerms));
        Fonts.bariolLightItalic(this, (TextView) findViewById(R.id.editPassword));
        Fonts.bariolRegular(this, (TextView) findViewById(R.id.buttonCancel));
        Fonts.bariolRegular(this, (TextView) findViewById(R.id.buttonDelete));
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

        //
        // Set up password field
        //
        TextView textViewPassword = findViewById(R.id.editPassword);
        // Done on the keyboard only hides it and never triggers deletion. Returning false for
        // other actions leaves them to default handling.
        textViewPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    handled = true;
                }
                return handled;
            }
        });

        //
        // Set cancel button listener
        //
        findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Launch the consent screen again if that was the caller
                if (fromGDPRConsentActivity) {
                    GDPRConsentActivity.start(GDPRDeleteActivity.this);
                }
                finish();
            }
        });

        //
        // Set delete button listener
        //
        findViewById(R.id.buttonDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CheckBox checkTerms = findViewById(R.id.checkTerms);
                EditText editPassword = findViewById(R.id.editPassword);
                // Trimming means a whitespace-only entry such as "   " has length 0 and gets the
                // password prompt.
                String password = editPassword.getText().toString().trim();

                // Consent mode ignores the hidden password field and uses the overload without a
                // password. The other mode requires a non-empty password and sends it.
                if (fromGDPRConsentActivity) {
                    if ( !checkTerms.isChecked()) {
                        showMessage("Please confirm you wish to delete your account");
                    } else {
                        // The overlay stays up until a callback runs. The failure and
                        // no-connection callbacks hide it again; success leaves the screen
                        // instead.
                        toggleProgress(true);
                        UserCalls.deleteAccount(GDPRDeleteActivity.this, GDPRDeleteActivity.this);
                    }
                } else if (password.length() == 0) {
                    showMessage("Please confirm your password");
                } else {
                    toggleProgress(true);
                    UserCalls.deleteAccount(GDPRDeleteActivity.this, GDPRDeleteActivity.this, password);
                }
            }
        });
    }

    //
    // Account deletion callbacks
    //

    public void deleteAccountSucceeded(String message) {

        // Show the success message and then logout and get out of here
        showMessage(message);
        // Logout runs before the login screen is started with its back stack cleared, so no screen
        // from the deleted session remains reachable.
        Main.logout(this);
        LoginActivity.startAndClearStack(this);
        finish();
    }

    public void deleteAccountFailed(boolean hasMessage, String message) {

        // Hide the progress overlay
        toggleProgress(false);

        // A failure with no server message falls back to the generic no-connection notice.
        if (hasMessage) {
            showMessage(message);
        } else {
            noConnection();
        }
    }

    public void deleteAccountNoConnection() {

        // Hide the progress overlay
        toggleProgress(false);

        noConnection();
    }
}
