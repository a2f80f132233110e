/*
 * Drives sign-in, account creation and the follow-up requests that load the signed-in user before
 * handing over to the next screen. onCreate notes whether it was opened from a Fitbit callback
 * URI, then either resumes a saved session through UserCalls.session or shows the form. Every
 * successful path (session, login, register) stores the session key with Main.login and then runs
 * the same chain: UserCalls.user leads to userSucceeded, which requests stats, and statsSucceeded
 * opens MainActivity or the consent screen and finishes this activity. The Succeeded and Failed
 * methods are the callbacks for the UserCalls requests, each of which is passed this activity; a
 * false valid flag on failure is reported as no connection.
 */
package com.renravia.worldwalking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renravia.worldwalking.api.UserCalls;
import com.renravia.worldwalking.data.User;
import com.renravia.worldwalking.support.Codes;
import com.renravia.worldwalking.support.DrawHelper;
import com.renravia.worldwalking.support.Fonts;
import com.renravia.worldwalking.support.Helpers;
import com.renravia.worldwalking.support.ImageHelper;
import com.renravia.worldwalking.support.Preferences;

/**
 * Inherits attemptStartGallery, attemptStartCamera and getProfilePictureBitmap, which supply the
 * avatar picture for registration.
 */
public class LoginActivity extends WWImageCaptureActivity {

    /**
     * Opens the login screen on top of the current task, so back returns to the caller.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Opens the login screen as the root of a new task; CLEAR_TASK drops every activity already in
     * the task, so back cannot return to earlier screens.
     */
    public static void startAndClearStack(Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * Guards the session and login callbacks so that a repeated success runs Main.login and the
     * user fetch only once, until a failure later in the chain clears it.
     */
    boolean loggedIn = false;
    /**
     * True while the registration panel is shown; onKeyDown reads it so that back closes the panel
     * instead of leaving the activity.
     */
    private boolean registerPanelVisible = false;

    /**
     * Set when the launching URI contains fitbit; together with fitbitCode and startPage it is
     * passed to MainActivity once stats have loaded.
     */
    private boolean fitbitCallback = false;
    /**
     * Value of the code query parameter from the Fitbit URI; it stays null when that parameter is
     * absent or the activity was not opened from Fitbit.
     */
    private String fitbitCode = null;
    /**
     * Page MainActivity opens on; HOME unless a Fitbit callback switches it to SETTINGS.
     */
    private MainActivity.Page startPage = MainActivity.Page.HOME;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_login);

        // Keeps the keyboard closed at start even though the layout holds text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        if (getIntent() != null && getIntent().getData() != null) {
            Uri uri = getIntent().getData();
            String source = uri.toString();
            // This is a plain substring test on the whole URI string, so a data URI containing
            // fitbit anywhere, in host, path or query, counts as a Fitbit callback.
            if (source.contains("fitbit")) {
                // From Fitbit
                fitbitCallback = true;
                startPage = MainActivity.Page.SETTINGS;

                if (uri.getQueryParameterNames().contains("code")) {
                    fitbitCode = uri.getQueryParameter("code");
                }
            }
        }

        // With a stored session key the form container is not revealed here; it is made visible
        // only in the else branch or by a failure callback, so a successful auto-login moves on
        // without showing the form.
        if (Preferences.hasSessionKey(LoginActivity.this)) {
            // Auto-login
            showProgressDialog("Signing In...");
            UserCalls.session(this, this, Preferences.getSessionKey(LoginActivity.this));

        } else {
            // Manual login
            findViewById(R.id.contentContainer).setVisibility(View.VISIBLE);
        }

        // Register hint
        addRedFinalCharacterToHint((EditText)findViewById(R.id.editTextRegisterName));
        addRedFinalCharacterToHint((EditText)findViewById(R.id.editTextRegisterEmail));
        addRedFinalCharacterToHint((EditText)findViewById(R.id.editTextRegisterEmailAgain));
        addRedFinalCharacterToHint((EditText)findViewById(R.id.editTextRegisterPassword));
        addRedFinalCharacterToHint((EditText)findViewById(R.id.editTextRegisterPasswordAgain));

        // In DEV_MODE both forms are prefilled with matching test values that pass the field
        // checks, including the six-character password minimum; the consent box is not ticked.
        if (Codes.DEV_MODE) {
            ((EditText)findViewById(R.id.editTextEmail)).setText("tester@mail.example");
            ((EditText)findViewById(R.id.editTextPassword)).setText("password");

            ((EditText)findViewById(R.id.editTextRegisterName)).setText("Alex Sample");
            ((EditText)findViewById(R.id.editTextRegisterEmail)).setText("tester@mail.example");
            ((EditText)findViewById(R.id.editTextRegisterEmailAgain)).setText("tester@mail.example");
            ((EditText)findViewById(R.id.editTextRegisterPassword)).setText("password");
            ((EditText)findViewById(R.id.editTextRegisterPasswordAgain)).setText("password");
        }

        // Privacy policy button
        findViewById(R.id.buttonPrivacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://app.example/privacy"));
                startActivity(intent);
            }
        });
    }

    /**
     * Callback for the stored-session check: saves the returned key with Main.login and fetches
     * the user by user.id, starting the user-then-stats chain.
     */
    public void sessionSucceeded(User user, String sessionKey) {
        if (! loggedIn) {
            loggedIn = true;
            Main.login(this, sessionKey);
            UserCalls.user(this, this, user.id);
        }
    }

    /**
     * Reveals the form because auto-login did not complete; valid true means the server answered,
     * so its message is shown, otherwise noConnection is used.
     */
    public void sessionFailed(boolean valid, final String message) {
        findViewById(R.id.contentContainer).setVisibility(View.VISIBLE);
        hideProgressDialog();
        if (valid) {
            showMessage(message);
        } else {
            noConnection();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while the register panel is open slides the panel away and returns true to consume
        // the key, so the activity stays; any other key, or back with the panel closed, gets the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && registerPanelVisible) {
            clickedRegisterCancel(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void applyFonts() {
        Fonts.bariolRegular(this, (TextView)findViewById(R.id.editTextEmail));
        Fonts.bariolRegular(this, (TextView)findViewById(R.id.editTextPassword));
        Fonts.bariolRegular(this, (TextView)findViewById(R.id.buttonLogin));
        Fonts.bariolRegular(this, (TextView)findViewById(R.id.textViewOr));
        Fonts.bariolRegular(this, (TextView)findViewById(R.id.buttonFacebook));
        Fonts.bariolRegular(this, (TextView)findViewById(R.id.buttonForgotPassword));
        Fonts.bariolRegular(this, (TextView)findViewById(R.id.buttonCreateAccount));

        Fonts.bariolRegular(this, (TextView)findViewById(R.id.buttonRegisterCancel));
        Fonts.bariolRegular(this, (TextView)findViewById(R.id.editTextRegisterName));
        Fonts.bariolRegular(this, (TextView)findViewById(R.id.editTextRegisterDisplayName));
        Fonts.bariolRegular(this, (TextView)findViewById(R.id.editTextRegisterEmail));
        Fonts.bariolRegular(this, (TextView)findViewById(R.id.editTextRegisterEmailAgain));
        Fonts.bariolRegular(this, (TextView)findViewById(R.id.editTextRegisterPassword));
        Fonts.bariolRegular(this, (TextView)findViewById(R.id.editTextRegisterPasswordAgain));
        Fonts.bariolRegular(this, (TextView)findViewById(R.id.buttonAvatar));
        Fonts.bariolRegular(this, (TextView)findViewById(R.id.checkConsent));
        Fonts.bariolRegular(this, (TextView)findViewById(R.id.buttonPrivacy));
        Fonts.bariolRegular(this, (TextView)findViewById(R.id.buttonRegister));
    }

    /**
     * Colours all but the last character of the hint grey and the last one with the second colour,
     * using HTML font tags; for example a hint of Email* becomes a grey Email followed by a
     * coloured asterisk. The hint needs at least one character: an empty hint makes substring(0,
     * -1) throw, and a missing hint fails on toString.
     */
    public static void addRedFinalCharacterToHint(EditText view) {
        String hint = view.getHint().toString();
        view.setHint(Html.fromHtml("<font color=#777777>"
                + hint.substring(0, hint.length() - 1)
                + "</font><font color=#D93778>" + hint.substring(hint.length() - 1) + "</font>"));
    }


    // login

    public void clickedLogin(View view) {
        String email = ((EditText)findViewById(R.id.editTextEmail)).getText().toString();
        String password = ((EditText)findViewById(R.id.editTextPassword)).getText().toString();

        // Checks run in order and only the first failure is reported; a password of 1 to 5
        // characters is rejected here before any request is sent.
        if (email.length() == 0) {
            Helpers.showOneButtonDialog(this, "Email Address", "Please enter your email address.");
        } else if (password.length() == 0) {
            Helpers.showOneButtonDialog(this, "Email Address", "Please choose a password.");
        } else if (password.length() < 6) {
            Helpers.showOneButtonDialog(this, "Password", "Please enter your password. It must be at least 6 characters long.");
        } else {
            // The progress dialog stays up through the whole chain and is hidden by statsSucceeded
            // or by a failure callback.
            showProgressDialog("Signing In...");
            UserCalls.login(this, this, email, password);
        }
    }

    /**
     * Mirrors sessionSucceeded for a manual sign-in; the guard ignores a repeated success while
     * the chain is running.
     */
    public void loginSucceeded(User user, String sessionKey) {
        if (! loggedIn) {
            // Set login state and get user details
            loggedIn = true;
            Main.login(this, sessionKey);
            // On success this then automatically gets user details
            // Then gets stats for that user as well
            // On finish then opens main activity
            UserCalls.user(this, this, user.id);
        }
    }

    /**
     * Unlike sessionFailed and registerFailed, the server message is replaced by a fixed text, and
     * the form is not re-shown because a manual login starts from the visible form.
     */
    public void loginFailed(boolean valid, final String message) {
        hideProgressDialog();
        if (valid) {
            showMessage("Sorry, there was a problem logging in to your account. Please try again.");
        } else {
            noConnection();
        }
    }

    public void clickedForgotPassword(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example"));
        startActivity(intent);
    }

    public void clickedFacebook(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/help/facebook-login"));
        startActivity(intent);
    }

    // register

    public void clickedCreateAccount(View view) {
        registerPanelVisible = true;

        // Login content is hidden at once, while the register panel only becomes visible when the
        // slide starts, so it enters from below rather than appearing in place first.
        findViewById(R.id.loginContentContainer).setVisibility(View.INVISIBLE);

        // Slides on the Y axis from one full panel height below its place (1, relative to itself)
        // to its place (0) over 250 ms, slowing as it arrives.
        Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        slide.setDuration(250);
        slide.setInterpolator(new DecelerateInterpolator());
        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                findViewById(R.id.registerPanel).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        findViewById(R.id.registerPanel).startAnimation(slide);
    }

    public void clickedRegisterCancel(View view) {
        registerPanelVisible = false;

        findViewById(R.id.loginContentContainer).setVisibility(View.VISIBLE);

        // Reverse slide, from its place to one panel height down; the login content is shown at
        // once beneath it, and the panel is hidden only in onAnimationEnd so it stays visible
        // while it moves.
        Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
        slide.setDuration(250);
        slide.setInterpolator(new DecelerateInterpolator());
        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.registerPanel).setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        findViewById(R.id.registerPanel).startAnimation(slide);
    }

    /**
     * Offers two sources for the avatar; which is the index into the item array, so 0 starts the
     * gallery and 1 the camera, and dismissing the dialog starts neither.
     */
    public void clickedAvatar(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setItems(new String[]{"Choose from gallery", "Take a photo"}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                attemptStartGallery();
                                break;
                            case 1:
                                attemptStartCamera();
                                break;
                        }
                    }
                });
        builder.show();
    }

    @Override
    protected void showImportedPicture() {
        // The imported picture is cut into a circle whose side is the pixel value
        // DrawHelper.dpToPixels returns for 36, truncated to an int.
        int size = (int) DrawHelper.dpToPixels(this, 36);
        ((ImageView)findViewById(R.id.imageViewAvatar)).setImageBitmap(ImageHelper.sliceBitmapCircular(getProfilePictureBitmap(), size));
    }

    public void clickedRegister(View view) {
        String name = ((EditText)findViewById(R.id.editTextRegisterName)).getText().toString();
        String email = ((EditText)findViewById(R.id.editTextRegisterEmail)).getText().toString();
        String emailAgain = ((EditText)findViewById(R.id.editTextRegisterEmailAgain)).getText().toString();
        String password = ((EditText)findViewById(R.id.editTextRegisterPassword)).getText().toString();
        String passwordAgain = ((EditText)findViewById(R.id.editTextRegisterPasswordAgain)).getText().toString();
        boolean consent = ((CheckBox)findViewById(R.id.checkConsent)).isChecked();

        // Validation order is name, email, email match, password present, password match, length
        // of at least 6, then consent; the first failure shows its dialog and nothing is sent.
        if (name.length() == 0) {
            Helpers.showOneButtonDialog(this, "Name", "Please enter your name.");
        } else if (email.length() == 0) {
            Helpers.showOneButtonDialog(this, "Email Address", "Please enter your email address.");
        } else if (! email.equals(emailAgain)) {
            Helpers.showOneButtonDialog(this, "Email Mismatch", "Your email addresses don't match.");
        } else if (password.length() == 0) {
            Helpers.showOneButtonDialog(this, "Email Address", "Please choose a password.");
        } else if (! password.equals(passwordAgain)) {
            Helpers.showOneButtonDialog(this, "Password Mismatch", "Your passwords don't match.");
        } else if (password.length() < 6) {
            Helpers.showOneButtonDialog(this, "Password", "Please enter your password. It must be at least 6 characters long.");
        } else if (! consent) {
            Helpers.showOneButtonDialog(this, "Consent", "Please consent to the Privacy Policy to continue.");
        } else {
            showProgressDialog("Signing Up...");
            // The avatar bitmap from the inherited capture helpers is sent together with the new
            // account details.
            UserCalls.register(this, this, name, email, password, getProfilePictureBitmap());
        }
    }

    /**
     * After registration the new session key is stored and the same user-then-stats chain runs as
     * after login; loggedIn is not read or set here.
     */
    public void registerSucceeded(User user, String sessionKey) {
        Main.login(this, sessionKey);
        // Automatically get user details after registration
        UserCalls.user(this, this, user.id);
    }

    public void registerFailed(boolean valid, final String message) {
        hideProgressDialog();
        if (valid) {
            showMessage(message);
        } else {
            noConnection();
        }
    }

    /**
     * Main.setUser keeps the user in memory and saves it to the database, so statsSucceeded can
     * read it back through Main.getUser.
     */
    public void userSucceeded(User user) {
        // Retrieved user details, so store them
        Main.setUser(this, user);
        // Get user stats
        UserCalls.stats(this, this);
    }

    /**
     * Main.logout clears the session key saved earlier in the chain and all stored data. The next
     * launch therefore shows the form instead of auto-login, and loggedIn is cleared so that the
     * form can sign in again.
     */
    public void userFailed(boolean valid, final String message) {
        findViewById(R.id.contentContainer).setVisibility(View.VISIBLE);
        Main.logout(this);
        loggedIn = false;
        hideProgressDialog();
        if (valid) {
            showMessage(message);
        } else {
            noConnection();
        }
    }

    /**
     * Last step of every successful sign-in path.
     */
    public void statsSucceeded(int totalDistance, int bankedDistance, int newNotifications) {
        hideProgressDialog();

        // Set stats locally
        Preferences.setTotalDistance(this, totalDistance);
        Preferences.setBankedDistance(this, bankedDistance);

        // The consented flag of the user stored in userSucceeded picks the next screen; only the
        // MainActivity route carries the start page and the Fitbit values.
        if (Main.getUser(this).consented) {
            // Consented to GDPR, proceed to app
            MainActivity.start(this, startPage, fitbitCallback, fitbitCode);
        } else {
            // Not consented to GDPR, get consent
            GDPRConsentActivity.start(this);
        }

        // finish removes the login screen so that back from the next screen does not return to it.
        finish();
    }

    /**
     * Same recovery as userFailed: stored session and data are dropped and loggedIn is reset, so a
     * half-completed sign-in is not resumed on the next launch and the form can be used again.
     */
    public void statsFailed(boolean valid, final String message) {
        findViewById(R.id.contentContainer).setVisibility(View.VISIBLE);
        Main.logout(this);
        loggedIn = false;
        hideProgressDialog();
        if (valid) {
            showMessage(message);
        } else {
            noConnection();
        }
    }

}
